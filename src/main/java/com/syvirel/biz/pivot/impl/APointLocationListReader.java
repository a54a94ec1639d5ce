/*
 * Presents one point of an IPointLocationList as a location. Each subclass supplies that point's
 * position. Coordinate reads pass this position to the list. Hierarchy count and level depths come
 * from the list scope's cleansed location, which every point of the list shares. Equality and
 * toString go through LocationUtil, so a reader can be compared with any ILocation.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * Basic implementation of {@link IPointLocationReader} from an {@link IPointLocationList}.
 */
public abstract class APointLocationListReader implements IPointLocationReader {

	/** The point list*/
	protected final IPointLocationList points;

	/**
	 * Constructor.
	 * @param points the point list
	 */
	public APointLocationListReader(IPointLocationList points) {
		this.points = points;
	}
	
	/**
	 * @return position of the point in the point list
	 */
	protected abstract int getPosition();

	@Override
	public int getHierarchyCount() {
		return this.points.getScope().getCleansedLocation().getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		return this.points.getScope().getCleansedLocation().getLevelDepth(hierarchyIndex);
	}

	@Override
	public Object getCoordinate(int hierarchyIdx, final int levelIdx) {
		// getPosition is called on every read, so the reader reflects whatever position the
		// subclass reports at that moment.
		return this.points.getCoordinate(getPosition(), hierarchyIdx, levelIdx);
	}

	@Override
	public int getDictionarizedCoordinate(int mappingIdx) {
		return this.points.getDictionarizedCoordinate(getPosition(), mappingIdx);
	}

	@Override
	public boolean isCoordinateExpressed(int mappingIdx) {
		// Whether a coordinate is expressed is decided per list, not per point, so no position is
		// passed.
		return this.points.isCoordinateExpressed(mappingIdx);
	}

	@Override
	public Object[][] arrayCopy() {
		return points.arrayCopy(getPosition());
	}

	@Override
	public boolean isRange() {
		// A single point of the list is never a range.
		return false;
	}

	public IHierarchicalMapping getMapping() {
		return this.points.getHierarchicalMapping();
	}

	/**
	 * Subclasses must return equal hash codes for readers that LocationUtil.equals finds equal.
	 */
	@Override
	public abstract int hashCode();

	@Override
	public boolean equals(Object obj) {
		// Null and any non-location object yield false before LocationUtil is reached.
		if(!(obj instanceof ILocation)) {
			return false;
		}
		return LocationUtil.equals(this, (ILocation) obj);
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createWildCardPattern() {
		return new LocationPattern(this);
	}
}
