package com.selsaren.util;

/**
 * A union of ranges of long values, each one a {@link Range}.
 */
public interface IRangeUnion {

	/**
	 * Range of long values [from, to], both bounds included.
	 */
	class Range {

		/** First value, included */
		public final long from;

		/** Last value, included */
		public final long to;

		/**
		 * @param from first value, included
		 * @param to last value, included
		 */
		public Range(long from, long to) {
			this.from = from;
			this.to = to;
		}

		/**
		 * @param value a value
		 * @return true if the value is in the range
		 */
		public boolean contain(long value) {
			// Both bounds are included, so [3, 3] holds one value; a range with from greater than
			// to contains nothing, since the constructor does not check the order.
			return from <= value && value <= to;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Range)) {
				return false;
			}
			final Range other = (Range) obj;
			return from == other.from && to == other.to;
		}

		@Override
		public int hashCode() {
			// Built from the same two fields as equals, so equal ranges always give equal hash
			// codes.
			return Long.hashCode(from) * 31 + Long.hashCode(to);
		}

		@Override
		public String toString() {
			return "[" + from + ", " + to + "]";
		}
	}

}
