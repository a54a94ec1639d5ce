/*
 * Holds a location that fills the two open slots of a location pattern with the coordinates c0 and
 * c1, and takes every other coordinate from the pattern's reference location. The constructor
 * checks the slot count, builds one hash from the pattern and both coordinates, and fixes the
 * range flag. The other methods only read those final fields: equals compares slot by slot when
 * the patterns match and otherwise hands off to LocationUtil.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;

/**
 * Default implementation for a subquery location on 2 dimensions.
 *
 * @see ILocation
 */
public class SubLocation2C extends AbstractSubLocation {

	private static final long serialVersionUID = 2014937376234634902L;
	/** Coordinate on dimension 0 */
	protected final Object c0;
	/** Coordinate on dimension 1 */
	protected final Object c1;
	/** hashCode */
	protected final int hashCode;
	/** range flag */
	protected final boolean isRange;

	/**
	 * Constructor.
	 *
	 * @param pattern Location pattern
	 * @param c0 Coordinate on hierarchy <code>pattern.getHierarchy(0)</code> at level <code>pattern.getLevel(0)</code>
	 * @param c1 Coordinate on hierarchy <code>pattern.getHierarchy(1)</code> at level <code>pattern.getLevel(1)</code>
	 */
	public SubLocation2C(ILocationPattern pattern, Object c0, Object c1) {
		super(pattern);
		// The hash starts from the pattern hash and adds, for each slot, the hierarchy/level mix
		// times the coordinate hash, wrapping on int overflow. With pattern hash 10, mixes 3 and 7
		// and coordinate hashes 5 and 2, the hash is 10 + 15 + 14 = 39.
		int hashCode = pattern.hashCode();
		
		final int count = pattern.getPatternCount();

		// Only a two-slot pattern is accepted, since getCoordinate and arrayCopy place exactly c0
		// and c1.
		if (count != 2) {
			throw new IllegalArgumentException("Inadequate coordinates: "
						+ Arrays.toString(new Object[]{c0, c1})
						+ ", pattern= " + pattern + ")");
		}

		// Search whether at least one of the coordinate corresponds to a range condition
		boolean range = !pattern.coversAllWildcards();
		
		int hier;
		int level;

		hier = pattern.getHierarchy(0);
		level = pattern.getLevel(0);
		// A null coordinate hashes as the wildcard constant, so locations with null in the same
		// slot add the same term.
		if (c0 != null) {
			hashCode += LocationUtil.hashMix(hier, level) * c0.hashCode();
		} else {
			// Constant NULL hashCode
			hashCode += LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
		}
		hier = pattern.getHierarchy(1);
		level = pattern.getLevel(1);
		if (c1 != null) {
			hashCode += LocationUtil.hashMix(hier, level) * c1.hashCode();
		} else {
			// Constant NULL hashCode
			hashCode += LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
		}

		// A null or a Collection in either slot makes the location a range, even when the pattern
		// alone does not.
		if (c0 == null || c1 == null || c0 instanceof Collection || c1 instanceof Collection) {
			range = true;
		}
		
		this.c0 = c0;
		this.c1 = c1;
		this.hashCode = hashCode;
		this.isRange = range;
	}

	@Override
	public Object[][] arrayCopy() {
		// Cells of the pattern's array stay as they are; only the two slot cells, indexed by
		// hierarchy and then level, are overwritten.
		Object[][] parentArray = locationPattern.arrayCopy();
		parentArray[locationPattern.getHierarchy(0)][locationPattern.getLevel(0)] = c0;
		parentArray[locationPattern.getHierarchy(1)][locationPattern.getLevel(1)] = c1;
		return parentArray;
	}

	@Override
	public Object getCoordinate(int hier, int level) {
		// Slot index 0 or 1 returns the stored coordinate, and any other index reads the pattern's
		// reference location.
		final int wildCardPosition = locationPattern.getPatternIndex(hier, level);
		switch (wildCardPosition) {
		case 0: return c0;
		case 1: return c1;
		default: return locationPattern.getReference().getCoordinate(hier, level);
		}
	}

	@Override
	public boolean isRange() {
		return isRange;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		if (other instanceof SubLocation2C) {
			final SubLocation2C actual = (SubLocation2C) other;

			// With equal patterns the slots line up, so c0 and c1 are compared pairwise and null
			// matches only null. Otherwise the general LocationUtil comparison decides.
			if (locationPattern == actual.locationPattern
					|| locationPattern.equals(actual.locationPattern)) {
				
				return (c0 == null ? actual.c0 == null : (c0 == actual.c0 || c0.equals(actual.c0)))
						&&
						(c1 == null ? actual.c1 == null : (c1 == actual.c1 || c1.equals(actual.c1)));
			}

			return LocationUtil.equals(this, actual);

		} else if (other instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) other);
		}
		
		return false;
	}
}
