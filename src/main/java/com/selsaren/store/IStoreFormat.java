package com.selsaren.store;

import com.selsaren.store.record.IByteRecordFormat;

/**
 * The format of the records of a store and its key fields.
 *
 */
public interface IStoreFormat {

	/** @return the format of the records */
	IByteRecordFormat getRecordFormat();

	/** @return the indexes of the key fields */
	int[] getKeyFields();

}
