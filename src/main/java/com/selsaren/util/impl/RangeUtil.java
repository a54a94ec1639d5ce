package com.selsaren.util.impl;

import com.selsaren.util.IRangeUnion.Range;

import java.util.Arrays;

/**
 * Operations on arrays of {@link Range}.
 */
public class RangeUtil {

	private RangeUtil() {}

	/**
	 * @param ranges ranges
	 * @param value a value
	 * @return true if one of the ranges contains the value
	 */
	public static boolean contains(Range[] ranges, long value) {
		for (Range r : ranges) {
			if (r.contain(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param ranges ranges
	 * @param from first value of a window, included
	 * @param to last value of the window, included
	 * @return true if one of the ranges shares a value with the window [from, to]
	 */
	public static boolean intersect(Range[] ranges, long from, long to) {
		for (Range r : ranges) {
			// Both bounds are included: the range [1, 5] meets the window [5, 9] but not [6, 9].
			if (r.from <= to && from <= r.to) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the ranges contained in the given range.
	 *
	 * @param ranges ranges
	 * @param discarded the range to clear
	 * @return the given array itself when no range was removed, null when all were, a new array of
	 *         the remaining ranges otherwise (in the same order)
	 */
	public static Range[] discard(Range[] ranges, Range discarded) {
		// Sized for the case where nothing is removed; trimmed below.
		final Range[] kept = new Range[ranges.length];
		int count = 0;
		for (Range r : ranges) {
			// Only ranges lying wholly inside are removed; a range crossing a bound of the
			// discarded one stays whole.
			if (!(discarded.from <= r.from && r.to <= discarded.to)) {
				kept[count++] = r;
			}
		}
		if (count == ranges.length) {
			// The same array comes back when nothing was removed, so callers can test for no
			// change with ==.
			return ranges;
		}
		return count == 0 ? null : Arrays.copyOf(kept, count);
	}

}
