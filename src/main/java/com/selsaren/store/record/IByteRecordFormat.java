package com.selsaren.store.record;

/**
 * The format of the records of a datastore store.
 *
 */
public interface IByteRecordFormat extends IRecordFormat {

	/**
	 * Narrows the return type: the new record is both writable and a byte record.
	 */
	@Override
	IWritableByteRecord newRecord();

}
