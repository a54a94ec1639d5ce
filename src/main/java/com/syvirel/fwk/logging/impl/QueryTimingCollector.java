package com.syvirel.fwk.logging.impl;

import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Collects the timing records of queries, when enabled by the system property
 * {@value #ENABLED_PROPERTY}: each record is logged through {@link TimingLogger}. When collecting
 * is off, records are not even built.
 */
public class QueryTimingCollector {

	/** System property enabling the collecting */
	public static final String ENABLED_PROPERTY = "qfs.queryTiming.enabled";

	/** The categories of queries */
	public enum QueryCategory {
		/** Queries run once */
		PIVOT_AD_HOC,
		/** Continuous queries */
		PIVOT_CONTINUOUS
	}

	/**
	 * Read once when the class loads, so setting the system property later has no effect.
	 */
	private static final boolean enabled = Boolean.getBoolean(ENABLED_PROPERTY);

	private QueryTimingCollector() {
	}

	/** @return true if timings are collected */
	public static boolean isQueryTimingCollectingEnabled() {
		return enabled;
	}

	/**
	 * Collects a timing record, built only if collecting is on.
	 *
	 * @param category the category of the query
	 * @param timing builds the record
	 */
	@SuppressWarnings("deprecation")
	public static void collectTiming(QueryCategory category, Supplier<? extends ATiming> timing) {
		if (enabled) {
			// The supplier runs only when collecting is on, so records cost nothing otherwise. A
			// null record is dropped.
			final ATiming record = timing.get();
			if (record != null) {
				TimingLogger.logQueryTime(Level.INFO, record);
			}
		}
	}

}
