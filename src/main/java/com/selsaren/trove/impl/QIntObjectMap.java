package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * {@link TIntObjectHashMap} with a chosen "no entry" key.
 *
 * @param <V> the value type
 */
public class QIntObjectMap<V> extends TIntObjectHashMap<V> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param noEntryKey the key that means "no key"
	 */
	public QIntObjectMap(int noEntryKey) {
		// Without a capacity, Trove's default capacity is used.
		this(noEntryKey, Constants.DEFAULT_CAPACITY);
	}

	/**
	 * @param noEntryKey the key that means "no key"
	 * @param capacity the initial capacity
	 */
	public QIntObjectMap(int noEntryKey, int capacity) {
		// The chosen no-entry key is passed through; the load factor is always Trove's default.
		super(capacity, Constants.DEFAULT_LOAD_FACTOR, noEntryKey);
	}

}
