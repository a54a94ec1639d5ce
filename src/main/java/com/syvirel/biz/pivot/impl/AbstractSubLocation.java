package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.io.Serializable;

/**
 * Common implementation for all kind of {@link ILocation sub locations}.
 */
public abstract class AbstractSubLocation implements ILocation, Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 2014937376234634902L;

	/** The location pattern */
	protected final ILocationPattern locationPattern;

	/**
	 * Constructor.
	 * 
	 * @param locationPattern the underlying location pattern
	 */
	public AbstractSubLocation(final ILocationPattern locationPattern) {
		// The class is Serializable, so serializing an instance also serializes this pattern, and
		// the pattern must be serializable too.
		this.locationPattern = locationPattern;
	}

	@Override
	public int getHierarchyCount() {
		// The hierarchy count comes from the pattern's reference, while level depth comes from the
		// pattern itself and may be shallower.
		return this.locationPattern.getReference().getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyIdx) {
		return this.locationPattern.getLevelDepth(hierarchyIdx);
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		// Patterns are built on this sub location, not on the pattern's reference.
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createWildCardPattern() {
		return new LocationPattern(this);
	}

	/**
	 * Return the underlying pattern.
	 *
	 * @return a {@link ILocationPattern}
	 */
	public ILocationPattern getLocationPattern() {
		return this.locationPattern;
	}

}
