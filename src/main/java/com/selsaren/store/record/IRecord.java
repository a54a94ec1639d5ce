package com.selsaren.store.record;

/**
 * A record: a fixed number of field values described by a {@link IRecordFormat}.
 *
 */
public interface IRecord extends IRecordReader {

	/**
	 * Narrows the return type so that a copy of a record is a record again.
	 */
	@Override
	IRecord clone();

}
