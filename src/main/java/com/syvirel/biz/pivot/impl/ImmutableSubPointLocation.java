/*
 * A point location that clones its wildcard array at construction, so later changes to the
 * caller's array don't reach it, and caches its hash code once.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IPointLocation;

public class ImmutableSubPointLocation extends ASubPointLocation implements IPointLocation {

	public ImmutableSubPointLocation(PointLocationBuilder writer, int[] wildCardValues) {
		super(writer, wildCardValues.clone());
		hashCode = computeHashCode();
	}


	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Already immutable: returns this location.
	 */
	@Override
	public IPointLocation asImmutable(){
		return this;
	}



}
