/*
 * Hash set of locations on Trove's THashSet; membership relies on each location's equals and
 * hashCode.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;

import gnu.trove.set.hash.THashSet;

/**
 * <p>Hash set of locations.</p>
 *
 * @see ILocation
 */
public class LocationSet extends THashSet<ILocation>{

	public LocationSet() {
		super();
	}
	
	public LocationSet(int initialCapacity) {
		super(initialCapacity);
	}
}
