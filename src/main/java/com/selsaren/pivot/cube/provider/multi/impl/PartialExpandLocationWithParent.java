package com.selsaren.pivot.cube.provider.multi.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.impl.LocationPattern;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Passes calls to a parent location but:
 * <ul>
 * <li>virtual level 0 coordinates are translated to child levels.
 * <li>levels present in the parent location are not re-used by the child.
 * </ul>
 * It allows to translate a location looking like
 * (hier0_level0=Virtual_All_Member, hier1_level0=A, hier1_level1=B) into an
 * expanded location looking like (hier0_level0=All, hier0_level1=Foo,
 * hier1_level0=A, hier1_level1=B), knowing that hier0_level0=Foo is part of the
 * parent location.
 */
public class PartialExpandLocationWithParent implements ILocation {

	/** The scope the retrieval is made for */
	protected final ILocation parentScope;
	
	/** The child location */
	protected final ILocation childLocation;

	/**
	 * Index (+1) of the parent hierarchy in the child locations. Position == 0
	 * is reserved and is -1 for all hierarchies.
	 */
	protected final int[] parentToChild;

	/** Preserved for fast access */
	protected final int hashCode;

	/** Preserved for fast access */
	protected final boolean isRange;

	/**
	 * Builds the same slot layout as PartialExpandLocation, except that hierarchies absent from
	 * the child read their depth and coordinates from parentScope.
	 */
	public PartialExpandLocationWithParent(ILocation parentScope, ILocation loc, int[] parentToChild) {
		super();
		this.parentScope = parentScope;
		this.childLocation = loc;
		this.parentToChild = parentToChild;

		boolean isRange = false;

		int h = 0;
		// getCoordinate and getLevelDepth read all three fields, so they must be assigned before
		// this loop. The hash and the range flag are then fixed for the object's lifetime.
		for (int i = 0; i < getHierarchyCount(); i++) {
			for (int j = 0; j < getLevelDepth(i); j++) {
				int coef = LocationUtil.hashMix(i, j);
				Object obj = getCoordinate(i, j);
				if (obj != null) {
					// A collection coordinate holds several members, so the location counts as a
					// range.
					if (obj instanceof Collection<?>) {
						isRange = true;
					}
					h += coef * obj.hashCode();
				} else {
					isRange = true; // Asterisk / NULL means range
					h += coef * ILocation.WILDCARD_HASHCODE;
				}
			}
		}

		this.hashCode = h;
		this.isRange = isRange;
	}

	@Override
	public Object[][] arrayCopy() {
		int n = getHierarchyCount();
		Object[][] copy = new Object[n][];
		for (int i = 0; i < n; i++) {
			copy[i] = LocationUtil.copyPath(this, i);
		}
		return copy;
	}

	@Override
	public ILocationPattern createPattern(boolean[][] matchSpecifier) {
		return new LocationPattern(this, matchSpecifier);
	}

	@Override
	public ILocationPattern createWildCardPattern() {
		return new LocationPattern(this);
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		// Unlike PartialExpandLocation, there is no explicit index check here. An unmapped index
		// is passed on to parentScope as it stands.
		int childHierIdx = parentToChild[hierarchyIndex + 1];
		if (childHierIdx != -1) {
			return this.childLocation.getCoordinate(childHierIdx - 1, levelIndex);
		}
		/*
		 * Look at the parent scope but ensure we don't return null as it
		 * would mean Asterisk meaning this location could be a range when it is
		 * not. Eg. switching from:
		 * 
		 * (hier0_level0=Virtual_All_Member,hier1_level0=NY,hier1_level1=CA,
		 * hier1_level2=Bronx)
		 * 
		 * to:
		 * 
		 * (hier0_level0=All,hier0_level1=Art,hier1_level0=NY,hier1_level1=CA,
		 * hier1_level2=Bronx)
		 * 
		 * Since the parent coordinate is null at level 2 (hier0) we would
		 * return a NULL coordinate making the whole location look like a range.
		 */
		final Object coord = this.parentScope.getCoordinate(hierarchyIndex, levelIndex);
		return null != coord ? coord : "AllMember";
	}

	@Override
	public int getHierarchyCount() {
		// The -1 entry isn't counted
		return parentToChild.length - 1;
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		int childHierIdx = parentToChild[hierarchyIndex + 1];
		if (childHierIdx != -1) {
			return this.childLocation.getLevelDepth(childHierIdx - 1);
		}
		// Hierarchies not held by the child take their depth from the parent scope
		return this.parentScope.getLevelDepth(hierarchyIndex);
	}

	@Override
	public boolean isRange() {
		// Cached rather than taken from the child, because coordinates from parentScope can also
		// be collections.
		return this.isRange;
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	final public boolean equals(Object obj) {
		// Avoid the most common issues
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		}

		// obj should be a Comparable ILocation
		if (!(obj instanceof ILocation)) {
			return false;
		}

		// Faster comparison in most cases
		if (obj instanceof PartialExpandLocationWithParent) {
			final PartialExpandLocationWithParent other = (PartialExpandLocationWithParent) obj;
			// Parent scopes must also match, since they supply the coordinates of every hierarchy
			// absent from the child.
			if ((parentToChild == other.parentToChild || Arrays.equals(parentToChild, other.parentToChild))
					&& parentScope.equals(other.parentScope)) {
				return childLocation == other.childLocation || childLocation.equals(other.childLocation);
			}
		}

		// Generic case
		return LocationUtil.equals(this, (ILocation) obj);
	}

}
