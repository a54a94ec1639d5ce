package com.selsaren.store.impl;

import com.selsaren.store.record.impl.Record;

/**
 * What a transaction did to the record of one key: the record before (null when added) and
 * after (null when removed).
 *
 */
public class RecordChange {

	/**
	 * The key in the store's record map; keys built by keyOf are a list of key values or a Long
	 * row id.
	 */
	public final Object key;
	public final Record before;
	public final Record after;

	public RecordChange(Object key, Record before, Record after) {
		this.key = key;
		this.before = before;
		this.after = after;
	}

	@Override
	public String toString() {
		return key + ": " + before + " -> " + after;
	}

}
