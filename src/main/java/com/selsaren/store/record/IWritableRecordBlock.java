package com.selsaren.store.record;

/**
 * A block of records whose values can be written.
 *
 * @param <T> the type of the records
 */
public interface IWritableRecordBlock<T extends IRecordReader> extends IRecordBlock<T> {

	/**
	 * Writes a value into a field of a row.
	 *
	 * @param row the row
	 * @param fieldIndex the field
	 * @param value the value
	 */
	void write(int row, int fieldIndex, Object value);

	/**
	 * Appends a copy of a record at the end of the block.
	 *
	 * @param record the record to append
	 * @return the row of the appended record
	 */
	int append(IRecordReader record);

}
