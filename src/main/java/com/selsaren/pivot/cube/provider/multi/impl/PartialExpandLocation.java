/*
 * Presents a child location in the parent's hierarchy layout. Each parent hierarchy index is
 * looked up in parentToChild, which stores a child hierarchy index plus one. A mapped hierarchy
 * reads its levels from the child. An unmapped one, stored as -1, shows as a single level whose
 * coordinate is "AllMember". The hash is computed once in the constructor, so the child location
 * and the mapping array must not change afterwards.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.impl.LocationPattern;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.Arrays;

/**
 * Like {@link StandardLocation}, but with virtual level 0 coordinates
 * translated to child levels.
 */
public class PartialExpandLocation implements ILocation {

	/** The child location */
	protected final ILocation childLocation;

	/**
	 * Index (+1) of the parent hierarchy in the child locations. Position == 0
	 * is reserved and is -1 for all hierarchies.
	 */
	protected final int[] parentToChild;

	/** Preserved for fast access */
	protected final int hashCode;

	/**
	 * The fields are assigned before the hash loop because the loop calls getHierarchyCount,
	 * getLevelDepth and getCoordinate. Example: with parentToChild {-1, 2, -1}, hierarchy 0 reads
	 * child hierarchy 1 and hierarchy 1 is just "AllMember".
	 */
	public PartialExpandLocation(ILocation loc, int[] parentToChild) {
		super();
		this.childLocation = loc;
		this.parentToChild = parentToChild;

		int h = 0;
		// Each coordinate is weighted by hashMix of its hierarchy and level. A null coordinate
		// adds WILDCARD_HASHCODE, so wildcards still add to the hash.
		for (int i = 0; i < getHierarchyCount(); i++) {
			for (int j = 0; j < getLevelDepth(i); j++) {
				int coef = LocationUtil.hashMix(i, j);
				Object obj = getCoordinate(i, j);
				if (obj != null) {
					h += coef * obj.hashCode();
				} else {
					h += coef * ILocation.WILDCARD_HASHCODE;
				}
			}
		}
		// The hash is cached here and returned by hashCode without being recomputed.
		this.hashCode = h;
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
		// The slot is hierarchyIndex plus one, and the stored value is the child index plus one,
		// so both offsets cancel when the child is read.
		int childHierIdx = parentToChild[hierarchyIndex + 1];
		if (childHierIdx != -1) {
			return childLocation.getCoordinate(childHierIdx - 1, levelIndex);
		}
		else if (hierarchyIndex >= 0 && hierarchyIndex < getHierarchyCount()) {
			if (levelIndex != 0) {
				throw new IllegalArgumentException("Illegal level index= " + levelIndex + " (only 0 is supported)");
			}
			// Unmapped hierarchies expose only level 0, and it is never null.
			return "AllMember";
		} else {
			throw new IllegalArgumentException("Illegal hierarchy index= " + hierarchyIndex);
		}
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
			return childLocation.getLevelDepth(childHierIdx - 1);
		} else if (hierarchyIndex >= 0 && hierarchyIndex < getHierarchyCount()) {
			// Depth 1 matches getCoordinate accepting only level 0 for unmapped hierarchies.
			return 1;
		} else {
			throw new IllegalArgumentException("Illegal hierarchy index= " + hierarchyIndex);
		}
	}

	@Override
	public boolean isRange() {
		// The range flag comes only from the child, since unmapped hierarchies add only the
		// non-null "AllMember".
		return childLocation.isRange();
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

		// obj should be a 100% Comparable ILocation
		if (!(obj instanceof ILocation)) {
			return false;
		}

		// Faster comparison in most cases
		if (obj instanceof PartialExpandLocation) {
			PartialExpandLocation other = (PartialExpandLocation) obj;
			// When both mappings match, equality reduces to the child locations. Otherwise the
			// check falls through to the coordinate-by-coordinate LocationUtil comparison.
			if (parentToChild == other.parentToChild || Arrays.equals(parentToChild, other.parentToChild)) {
				return childLocation == other.childLocation || childLocation.equals(other.childLocation);
			}
		}

		// Generic case
		return LocationUtil.equals(this, (ILocation) obj);
	}

}
