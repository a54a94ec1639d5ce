package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

/**
 * Location list over a fixed array; the array is kept as given, not copied.
 */
public class ArrayLocationList implements ILocationList {

	final ILocation[] locations;
	
	/**
	 * Constructor.
	 * 
	 * @param locations
	 */
	public ArrayLocationList(ILocation[] locations) {
		this.locations = locations;
	}
	
	/**
	 * @return the number of locations
	 */
	@Override
	public int getLocationCount() {
		return locations.length;
	}
	
	/**
	 * @param position
	 * @return the location at <code>position</code>
	 */
	@Override
	public ILocation getLocation(int position) {
		// A position outside the array throws ArrayIndexOutOfBoundsException.
		return locations[position];
	}
	
	/**
	 * @param position
	 * @return the total number of hierarchies on the location at <code>position</code>
	 */
	@Override
	public int getHierarchyCount(int position) {
		return locations[position].getHierarchyCount();
	}
	
	/**
	 * @param position
	 * @param hierarchyIdx
	 * @return the total number of levels on the hierarchy at <code>hierarchyIdx</code> of the location at <code>position</code>
	 */
	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return locations[position].getLevelDepth(hierarchyIdx);
	}
	
	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return locations[position].getCoordinate(hierarchyIdx, levelIndex);
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		final ILocation[] locations = this.locations;
		final int numLocations = locations.length;

		for (int i = 0; i < numLocations; i++) {
			// Iteration stops at the first call that returns false.
			if (!procedure.execute(i)) {
				break;
			}
		}
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		final ILocation[] locations = this.locations;
		final int numLocations = locations.length;

		for (int i = 0; i < numLocations; i++) {
			// Same stop rule as the index version, but the location is passed along with its
			// position.
			if (!procedure.execute(locations[i], i)) {
				break;
			}
		}
	}
}
