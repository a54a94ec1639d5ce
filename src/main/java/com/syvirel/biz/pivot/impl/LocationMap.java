package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;

import gnu.trove.map.hash.THashMap;

/**
 * {@link THashMap} implementation with an {@link ILocation} key.
 *
 * @param <V> Type of the mapping function value.
 */
public final class LocationMap<V> extends THashMap<ILocation,V> {
	/**
	 * Default constructor.
	 */
	public LocationMap() {
		// Uses the THashMap default capacity and load factor.
		super();
	}

	/**
	 * Capacity constructor.
	 * 
	 * @param initialCapacity Number of entries to be stored.
	 */
	public LocationMap(int initialCapacity) {
		super(initialCapacity);
	}
}
