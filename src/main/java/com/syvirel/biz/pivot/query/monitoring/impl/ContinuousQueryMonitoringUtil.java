package com.syvirel.biz.pivot.query.monitoring.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link ContinuousQueryMonitoringUtil} provides utility functions and internal constants for contextual cQueries monitoring.
 */
public class ContinuousQueryMonitoringUtil {

	public static final String INDENT = "    ";
	public static final String INFO_ENTRY = "%s: %s\n";
	public static final String STATISTIC_ENTRY = "%s: %d ms\n";
	/**
	 * Takes the K, the component label, then the aggregation type and step. The enums are
	 * formatted with their toString.
	 */
	public static final String TOP_K_TITLE = "Top %d %s with the longest %s %s\n";
	public static final String SEPARATOR = "-----------------------------------------------\n";
	public static final int DEFAULT_TOPK = 5;

	/**
	 * Instantiate the title for a top K half report.
	 * 
	 * @param topK The desired K.
	 * @param component The desired type of component.
	 * @param aggregationType The desired aggregation type.
	 * @param processingStepTiming The desired type of timing.
	 * @return The topK title for this information
	 */
	public static String makeTopKTitle(int topK, String component, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
		return String.format(TOP_K_TITLE, topK, component, aggregationType, processingStepTiming);
	}

	/**
	 * Instantiate the top K half report, separated by the given indentation size.
	 *
	 * @param nbTabs The number of tabulations to put before the top K information.
	 * @param topKResult The top K to output.
	 * @return The string corresponding to the topKResult for the given indentation level.
	 */
	public static String makeTopKString(int nbTabs, List<TimingWithIdentifier> topKResult) {
		StringBuilder sb = new StringBuilder();

		// An empty list still produces one line, so the report section is never blank.
		if (topKResult.isEmpty()) {
			sb.append(indent(nbTabs)).append("No top K\n");
		} else {
			for (TimingWithIdentifier topTiming : topKResult) {
				sb.append(indent(nbTabs)).append(topTiming).append("\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Instantiate the timing timingByStream half report.
	 *
	 * @param timingByStream The stream timing by stream type to output.
	 * @return The string corresponding to the timingByStream.
	 */
	public static String makeTimingByStreamString(Map<String, Long> timingByStream) {
		StringBuilder sb = new StringBuilder();

		// Lines come out in the map's own iteration order.
		for (Map.Entry<String, Long> entry : timingByStream.entrySet()) {
			sb.append(String.format(STATISTIC_ENTRY, entry.getKey(), entry.getValue()));
		}

		return sb.toString();
	}

	/**
	 * Return the key associated with a monitoring identifier.
	 *
	 * @param identifier The identifier to break in key/id.
	 * @return The key associated with the given identifier.
	 */
	public static String getPluginKey(String identifier) {
		// split takes a regex, but '-' is literal there. The method returns the text between the
		// first and second '-', so "a-b-c" gives "b". An identifier without '-' throws
		// ArrayIndexOutOfBoundsException.
		return identifier.split("-")[1];
	}

	/**
	 * Construct a String corresponding to the indentation asked.
	 *
	 * @param nbTabs The number of tabulation to put as indentation
	 * @return The String to use as indentation with the given parameters
	 */
	public static String indent(int nbTabs) {
		StringBuilder sb = new StringBuilder();

		// Each level is four spaces; zero or a negative count gives an empty string.
		for (int i = 0; i < nbTabs; i ++) {
			sb.append(INDENT);
		}

		return sb.toString();
	}

	/**
	 * Update the information of a crossed stream related statistic.
	 *
	 * @param newTimingWithStream The latest timing with stream.
	 * @param newAvgTimingWithStream The latest avg timing by global stream type.
	 * @param latestTimingWithStream The atomic reference to the latest timing and stream information for a given type of information.
	 * @param maxTimingWithStream The atomic reference to the maximum duration with stream information for a given type of information.
	 * @param maxAvgTimingWithStream The atomic reference to the information about the stream timing with the avg duration information to store.
	 */
	public static void updateCrossedStreamStatistics(TimingWithIdentifier newTimingWithStream,
		TimingWithIdentifier newAvgTimingWithStream,
		AtomicReference<TimingWithIdentifier> latestTimingWithStream,
		AtomicReference<TimingWithIdentifier> maxTimingWithStream,
		AtomicReference<TimingWithIdentifier> maxAvgTimingWithStream) {

		// Update the latest information
		latestTimingWithStream.getAndSet(newTimingWithStream);

		// Update the max duration if a new duration is higher than the previous one
		TimingWithIdentifier latestMax;
		// The loop exits when the stored max is already higher or when compareAndSet succeeds. An
		// equal timing replaces the stored one. The reference must already hold a non-null value,
		// because get() is dereferenced.
		do {
			latestMax = maxTimingWithStream.get();
		} while (latestMax.getTiming() <= newTimingWithStream.getTiming() &&
				!maxTimingWithStream.compareAndSet(latestMax, newTimingWithStream));

		// Update the max avg duration timing by stream type if the newAvgTimingWithStream has a higher average timing for a given stream type
		// than the currently registered max one for this stream type
		TimingWithIdentifier latestMaxAvg;
		do {
			latestMaxAvg = maxAvgTimingWithStream.get();
		} while (latestMaxAvg.getTiming() <= newAvgTimingWithStream.getTiming() &&
				!maxAvgTimingWithStream.compareAndSet(latestMaxAvg, newAvgTimingWithStream));
	}

	/**
	 * Returns a string with one element by line with respect to  the indentation.
	 * 
	 * @param list The elements to output.
	 * @param nbIndentations The number of indentations to put before each element.
	 * @return the <code>String</code>
	 */
	public static String listToStringWithIndentation(List<String> list, int nbIndentations) {
		StringBuilder sb = new StringBuilder();
		String indent = ContinuousQueryMonitoringUtil.indent(nbIndentations);
		for (String str : list) {
			sb.append(indent).append(str).append("\n");
		}
		return sb.toString();
	}
}
