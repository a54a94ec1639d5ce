package com.selsaren.store.impl;

import com.selsaren.store.IStoreFormat;
import com.selsaren.store.record.IByteRecordFormat;

/**
 * The record format and key fields of a store.
 *
 */
public class StoreFormat implements IStoreFormat {

	protected final IByteRecordFormat recordFormat;
	/**
	 * Indices into the record format; an empty array means the store has no key fields.
	 */
	protected final int[] keyFields;

	public StoreFormat(IByteRecordFormat recordFormat, int[] keyFields) {
		this.recordFormat = recordFormat;
		this.keyFields = keyFields;
	}

	@Override
	public IByteRecordFormat getRecordFormat() {
		return recordFormat;
	}

	@Override
	public int[] getKeyFields() {
		// A clone, so callers cannot change the key fields.
		return keyFields.clone();
	}

}
