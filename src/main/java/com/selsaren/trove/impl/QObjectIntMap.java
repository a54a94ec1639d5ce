package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TObjectIntHashMap;

/**
 * {@link TObjectIntHashMap} with a chosen "no entry" value, returned when getting an absent key.
 *
 * @param <K> the key type
 */
public class QObjectIntMap<K> extends TObjectIntHashMap<K> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param noEntryValue the value returned for an absent key
	 */
	public QObjectIntMap(int noEntryValue) {
		this(noEntryValue, Constants.DEFAULT_CAPACITY);
	}

	/**
	 * @param noEntryValue the value returned for an absent key
	 * @param capacity the initial capacity
	 */
	public QObjectIntMap(int noEntryValue, int capacity) {
		// Get on an absent key returns noEntryValue, so a stored value equal to it needs
		// containsKey to tell apart.
		super(capacity, Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}

}
