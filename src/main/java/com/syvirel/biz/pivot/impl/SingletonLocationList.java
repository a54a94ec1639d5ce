/*
 * Presents one location as a list with exactly one entry, at position 0. Every per-position
 * accessor ignores the position and delegates to that location. Both forEachLocation variants call
 * the procedure once with index 0.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

/**
 * Singleton {@link ILocationList} immutable implementation.
 * 
 *
 */
public class SingletonLocationList implements ILocationList {

	/**
	 * Location
	 */
	final ILocation location;
	
	/**
	 * Constructor.
	 * 
	 * @param location original Location
	 */
	public SingletonLocationList(ILocation location) {
		// The location is stored as given, and the field is final, so the list always refers to
		// this same location.
		this.location = location;
	}

	@Override
	public int getLocationCount() {
		return 1;
	}

	@Override
	public ILocation getLocation(int position) {
		// The position is not checked, so any index returns the same location.
		return location;
	}

	@Override
	public int getHierarchyCount(int position) {
		return location.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return location.getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return location.getCoordinate(hierarchyIdx, levelIndex);
	}

	public void forEachLocation(IIndexProcedure procedure){
		// Only index 0 is visited.
		procedure.execute(0);
	}
	
	public void forEachLocation(ILocationProcedure procedure) {
		procedure.execute(location, 0);
		
	}

}
