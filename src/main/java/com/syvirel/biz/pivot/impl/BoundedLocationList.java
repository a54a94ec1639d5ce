/*
 * Exposes only the first boundary locations of an underlying list. The count and both iteration
 * methods stop at boundary, while the per-position accessors delegate straight to the underlying
 * list without checking the position against boundary.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

/**
 * Wrapper for a location list returning only a {@link #boundary} sized subset of its elements.
 *
 */
public class BoundedLocationList implements ILocationList {

	protected final ILocationList underlying;
	protected final int boundary;

	public BoundedLocationList(ILocationList underlying, int boundary) {
		this.underlying = underlying;
		// Boundary is not checked against the underlying count; for example, boundary 3 over five
		// locations yields positions 0, 1 and 2.
		this.boundary = boundary;
	}

	@Override
	public int getLocationCount() {
		return boundary;
	}

	@Override
	public int getHierarchyCount(int position) {
		return underlying.getHierarchyCount(position);
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return underlying.getLevelDepth(position, hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return underlying.getCoordinate(position, hierarchyIdx, levelIndex);
	}

	@Override
	public ILocation getLocation(int position) {
		return underlying.getLocation(position);
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		// Iteration stops early as soon as the procedure returns false.
		for (int i = 0; i < boundary; i++) {
			if (!procedure.execute(getLocation(i), i)) {
				break;
			}
		}
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		for (int i = 0; i < boundary; i++) {
			if (!procedure.execute(i)) {
				break;
			}
		}
	}

}
