package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.util.Collection;

/**
 * Default implementation for a subquery location on 4 dimensions.
 *
 * @see ILocation
 */
public class SubLocation4C extends AbstractSubLocation {

	/**
	 * Same value as the other SubLocation classes; each class is serialized under its own name.
	 */
	private static final long serialVersionUID = 2014937376234634902L;

	/** Coordinate on dimension 0 */
	protected final Object c0;
	/** Coordinate on dimension 1 */
	protected final Object c1;
	/** Coordinate on dimension 2 */
	protected final Object c2;
	/** Coordinate on dimension 3 */
	protected final Object c3;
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
	 * @param c2 Coordinate on hierarchy <code>pattern.getHierarchy(2)</code> at level <code>pattern.getLevel(2)</code>
	 * @param c3 Coordinate on hierarchy <code>pattern.getHierarchy(3)</code> at level <code>pattern.getLevel(3)</code>
	 */
	public SubLocation4C(ILocationPattern pattern, Object c0, Object c1, Object c2, Object c3) {
		super(pattern);
		// Starts from the pattern's hash; one term per wildcard is added below.
		int hashCode = pattern.hashCode();

		final int count = pattern.getPatternCount();

		// Exactly four wildcards are required; the error message shows only c0.
		if (count != 4) {
			throw new IllegalArgumentException("Inadequate coordinates: "
						+ c0
						+ " (pattern= " + pattern + ")");
		}

		// Search whether at least one of the coordinate corresponds to a range condition
		boolean range = !pattern.coversAllWildcards();

		int hier;
		int level;

		// Each coordinate adds hashMix(hierarchy, level) times its hash, or WILDCARD_HASHCODE when
		// null. These are the same terms SubLocation adds, so equal locations hash alike across
		// both classes. The sum wraps on int overflow.
		hier = pattern.getHierarchy(0);
		level = pattern.getLevel(0);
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
		hier = pattern.getHierarchy(2);
		level = pattern.getLevel(2);
		if (c2 != null) {
			hashCode += LocationUtil.hashMix(hier, level) * c2.hashCode();
		} else {
			// Constant NULL hashCode
			hashCode += LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
		}
		hier = pattern.getHierarchy(3);
		level = pattern.getLevel(3);
		if (c3 != null) {
			hashCode += LocationUtil.hashMix(hier, level) * c3.hashCode();
		} else {
			// Constant NULL hashCode
			hashCode += LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
		}

		// Null or a Collection at any of the four positions makes a range, whatever the
		// Collection's size.
		if (c0 == null || c1 == null || c2 == null || c3 == null || c0 instanceof Collection || c1 instanceof Collection
				|| c2 instanceof Collection || c3 instanceof Collection) {
			range = true;
		}
		
		// Stored as given; hash and range are fixed here, so the coordinates must not change
		// afterwards.
		this.c0 = c0;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		this.hashCode = hashCode;
		this.isRange = range;
	}

	@Override
	public Object[][] arrayCopy() {
		// Reference coordinates come from the pattern's copy; only the four wildcard slots are
		// replaced.
		Object[][] parentArray = locationPattern.arrayCopy();
		parentArray[locationPattern.getHierarchy(0)][locationPattern.getLevel(0)] = c0;
		parentArray[locationPattern.getHierarchy(1)][locationPattern.getLevel(1)] = c1;
		parentArray[locationPattern.getHierarchy(2)][locationPattern.getLevel(2)] = c2;
		parentArray[locationPattern.getHierarchy(3)][locationPattern.getLevel(3)] = c3;
		return parentArray;
	}

	@Override
	public Object getCoordinate(int hier, int level) {
		final int wildCardPosition = locationPattern.getPatternIndex(hier, level);
		// Pattern indexes 0 to 3 map to c0 to c3; -1 or any other index reads the reference
		// coordinate.
		switch (wildCardPosition) {
		case 0: return c0;
		case 1: return c1;
		case 2: return c2;
		case 3: return c3;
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

		if (other instanceof SubLocation4C) {
			final SubLocation4C actual = (SubLocation4C) other;

			if (locationPattern == actual.locationPattern
					|| locationPattern.equals(actual.locationPattern)) {
				
				// Null equals only null; identity is tested before equals. Stops at the first
				// unequal coordinate.
				return (c0 == null ? actual.c0 == null : (c0 == actual.c0 || c0.equals(actual.c0)))
						&&
						(c1 == null ? actual.c1 == null : (c1 == actual.c1 || c1.equals(actual.c1)))
						&&
						(c2 == null ? actual.c2 == null : (c2 == actual.c2 || c2.equals(actual.c2)))
						&&
						(c3 == null ? actual.c3 == null : (c3 == actual.c3 || c3.equals(actual.c3)));
			}

			// The patterns differ, yet the locations may still be equal, so the full comparison
			// runs.
			return LocationUtil.equals(this, actual);

		} else if (other instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) other);
		}
		
		return false;
	}
}
