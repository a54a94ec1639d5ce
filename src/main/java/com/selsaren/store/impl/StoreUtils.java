package com.selsaren.store.impl;

import com.selsaren.store.IStoreFormat;

/**
 * Utilities on stores.
 *
 */
public class StoreUtils {

	private StoreUtils() {}

	/**
	 * @return the index of a field of a store
	 * @throws IllegalArgumentException if the store has no such field
	 */
	public static int getFieldIndex(IStoreFormat format, String fieldName) {
		// A negative index means no such field; it becomes an exception naming the record format.
		int i = format.getRecordFormat().getFieldIndex(fieldName);
		if (i < 0) {
			throw new IllegalArgumentException("No field " + fieldName + " in " + format.getRecordFormat());
		}
		return i;
	}

}
