package com.selsaren.dic.impl;

import com.selsaren.dic.IWritableDictionary.ILongDictionary;

/**
 * {@link Dictionary} of long keys.
 */
public class LongDictionary extends Dictionary<Long> implements ILongDictionary {

	private static final long serialVersionUID = 1L;

	/** Creates an empty dictionary */
	public LongDictionary() {
		super();
	}

	@Override
	public int map(long key) {
		// Boxes the key and maps it as an object key.
		return map(Long.valueOf(key));
	}

	@Override
	public int getPosition(long key) {
		return getPosition(Long.valueOf(key));
	}

	@Override
	public long readLong(int position) {
		// Unboxes the Long key mapped at that position.
		return read(position).longValue();
	}
}
