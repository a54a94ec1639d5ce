package com.syvirel.fwk.monitoring;

import java.util.Collection;

/**
 * Named statistics of a component, which can be enabled and disabled.
 */
public interface IStatistics {

	/** @return the name of these statistics */
	String getName();

	/** @return the names of the statistics */
	Collection<String> getStatisticNames();

	/** @return true if at least one statistic is enabled */
	boolean isEnabled();

	/**
	 * @param key the name of a statistic or of a monitor
	 * @return true if it is enabled
	 */
	boolean isEnabled(String key);

	/** @param key the name of a statistic or of a monitor to enable */
	void enable(String key);

	/** @param key the name of a statistic or of a monitor to disable */
	void disable(String key);

	/** Enables all statistics. */
	void enableAll();

	/** Disables all statistics. */
	void disableAll();

	/**
	 * @param statisticName the name of a statistic
	 * @return its current value
	 */
	Object retrieveStatistic(String statisticName);

	/**
	 * @param statisticName the name of a statistic
	 * @return the type of its value
	 */
	Class<?> getStatisticType(String statisticName);

}
