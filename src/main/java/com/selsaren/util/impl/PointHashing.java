package com.selsaren.util.impl;

import com.selsaren.dic.IPointList;

/**
 * Hash code of points (arrays of coordinates), the same whether the point is given as an array
 * or read from a point list.
 */
public class PointHashing {

	private PointHashing() {}

	/**
	 * @param point the coordinates
	 * @return the hash code of the point
	 */
	public static int hashCode(int[] point) {
		// Same recurrence as Arrays.hashCode: {2, 3} gives 31 * (31 + 2) + 3 = 1026 before mixing,
		// and an empty point gives mix(1).
		int h = 1;
		for (int c = 0, len = point.length; c < len; ++c) {
			h = 31 * h + point[c];
		}
		return mix(h);
	}

	/**
	 * @param points a point list
	 * @param pointPosition the position of a point in the list
	 * @return the hash code of that point, equal to {@link #hashCode(int[])} of its coordinates
	 */
	public static int hashCode(IPointList points, int pointPosition) {
		// Must stay the same loop as the array overload, or one point would get two different
		// hashes.
		int h = 1;
		for (int c = 0, len = points.readLength(pointPosition); c < len; ++c) {
			h = 31 * h + points.readCoordinate(pointPosition, c);
		}
		return mix(h);
	}

	/** Spreads the bits of a hash, so that close points fall far apart in a table */
	protected static int mix(int h) {
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}

}
