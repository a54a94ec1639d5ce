package com.selsaren.store.impl;

/**
 * Prints statistics of stores.
 *
 */
public class MultiVersionStoreMonitor {

	/** Names the buckets of a histogram */
	public interface ILegendBuilder {

		/** @return the legend of a bucket */
		String legendFor(int value);

	}

	/** The width of the longest bar */
	protected static final int BAR_WIDTH = 50;

	private MultiVersionStoreMonitor() {}

	/**
	 * @param histogram the count of each bucket
	 * @param bucketTitle what the buckets are
	 * @param countTitle what the counts are
	 * @param legend names the buckets
	 * @return the histogram as text, one line per bucket with a bar of #
	 */
	public static String getStringHistogram(int[] histogram, String bucketTitle, String countTitle, ILegendBuilder legend) {
		int max = 0;
		// The legend column is as wide as the bucket title or the longest legend, whichever is
		// longer.
		int legendWidth = bucketTitle.length();
		for (int i = 0; i < histogram.length; i++) {
			max = Math.max(max, histogram[i]);
			// legendFor is called twice per bucket: here for the width, and again when printing.
			legendWidth = Math.max(legendWidth, legend.legendFor(i).length());
		}
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%-" + legendWidth + "s | %s%n", bucketTitle, countTitle));
		for (int i = 0; i < histogram.length; i++) {
			// Bars scale to the largest count. With a max of 200 and a count of 30, the bar is 30
			// * 50 / 200 = 7 characters. The long product keeps large counts from overflowing int,
			// and an all-zero histogram draws no bars.
			int bar = max == 0 ? 0 : (int) ((long) histogram[i] * BAR_WIDTH / max);
			StringBuilder b = new StringBuilder();
			for (int j = 0; j < bar; j++) {
				b.append('#');
			}
			sb.append(String.format("%-" + legendWidth + "s | %s %d%n", legend.legendFor(i), b, histogram[i]));
		}
		return sb.toString();
	}

}
