package com.selsaren.store.record;

/**
 * An ordered block of records.
 *
 * @param <T> the type of the records
 */
public interface IRecordBlock<T extends IRecordReader> extends Iterable<T> {

	/** @return the number of records in the block */
	int size();

	/**
	 * @param row a row of the block
	 * @return the record at that row
	 */
	T get(int row);

	/** @return the format of the records, null when the block holds no record and no format */
	IRecordFormat getRecordFormat();

}
