package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * {@link TIntIntHashMap} whose "no entry" key and value are -1, so that getting an absent key
 * returns -1.
 */
public class QIntIntHashMap extends TIntIntHashMap {

	private static final long serialVersionUID = 1L;

	public QIntIntHashMap() {
		this(Constants.DEFAULT_CAPACITY);
	}

	/**
	 * @param capacity the initial capacity
	 */
	public QIntIntHashMap(int capacity) {
		// The last two arguments make -1 both the no-entry key and value, so a stored -1 looks the
		// same as an absent key to get.
		super(capacity, Constants.DEFAULT_LOAD_FACTOR, -1, -1);
	}

}
