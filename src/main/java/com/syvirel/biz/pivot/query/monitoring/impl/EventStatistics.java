package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;

import java.util.concurrent.TimeUnit;

/**
 * {@link IStatistics} implementation used to accumulate and expose statistics regarding a given event. <br/>
 * For instance, it can be used to record duration and number of occurrences of a database query, of an application
 * method...
 */
public class EventStatistics extends AbstractStatistics implements IStatistics {

	/** Maximum value of the duration */
	public static final String MAX = "Max duration";
	/** Average value of the duration */
	public static final String AVG = "Avg duration";
	/** Count of the duration */
	public static final String COUNT = "Duration count";
	/** Latest value of the duration */
	public static final String LATEST = "Latest duration";
	/** Total value of the duration */
	public static final String TOTAL = "Total duration";

	/** Monitor containing the values of the monitored statistics */
	protected final QuantityMonitor timingMonitor;

	/**
	 * Constructor.
	 */
	public EventStatistics() {
		this("Event timing statistics");
	}

	/**
	 * Constructor
	 * 
	 * @param name of the statistics
	 */
	public EventStatistics(String name) {
		super(name);
		timingMonitor = new QuantityMonitor("Event timing monitor");
		// The first argument is the indicator key inside the monitor, which the getters below read
		// back. The second is the display name that retrieveStatistic matches.
		registerMonitoredStatistic(timingMonitor, "COUNT", COUNT);
		registerMonitoredStatistic(timingMonitor, "LATEST", LATEST);
		registerMonitoredStatistic(timingMonitor, "AVG", AVG);
		registerMonitoredStatistic(timingMonitor, "TOTAL", TOTAL);
		registerMonitoredStatistic(timingMonitor, "MAX", MAX);
	}

	@Override
	public Object retrieveStatistic(String statisticName) {
		// Display names are matched ignoring case. Durations are returned in milliseconds, and any
		// other name goes to the parent class.
		if (statisticName.equalsIgnoreCase(LATEST)) {
			return getLatestDuration();
		} else if (statisticName.equalsIgnoreCase(TOTAL)) {
			return getTotalDuration();
		} else if (statisticName.equalsIgnoreCase(AVG)) {
			return getAvgDuration();
		} else if (statisticName.equalsIgnoreCase(MAX)) {
			return getMaxDuration();
		} else if (statisticName.equalsIgnoreCase(COUNT)) {
			return getDurationCount();
		}
		return super.retrieveStatistic(statisticName);
	}

	@Override
	public Class<?> getStatisticType(String statisticName) {
		// All five statistics report Long, which matches the long getters used by
		// retrieveStatistic.
		if (statisticName.equalsIgnoreCase(LATEST)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(TOTAL)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(AVG)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(COUNT)) {
			return Long.class;
		}
		return super.getStatisticType(statisticName);
	}

	public void reset() {
		timingMonitor.reset();
	}

	/**
	 * @param startTimeInNs duration beginning in nanoseconds
	 */
	public void endTimingWithStartTime(long startTimeInNs) {
		// The duration is measured with System.nanoTime, so startTimeInNs must come from
		// System.nanoTime as well and not from wall-clock time.
		long duration = System.nanoTime() - startTimeInNs;
		timingMonitor.record(duration);
	}

	
	/**
	 * Record the given duration in nanoseconds
	 * @param duration to record
	 */
	public void recordDuration(long duration) {
		timingMonitor.record(duration);
	}
	
	/**
	 * @return the total number of duration recorded
	 */
	public long getDurationCount() {
		// The cast expects the COUNT indicator to be a Long. Unlike the other getters there is no
		// null fallback to 0 here.
		return (long) timingMonitor.getIndicator("COUNT");
	}

	/**
	 * @return the latest duration (in nanoseconds) recorded
	 */
	public long getLatestDurationInNs() {
		Long indicator = (Long) timingMonitor.getIndicator("LATEST");
		return indicator != null ? indicator : 0;
	}

	/**
	 * @return the maximum duration (in nanoseconds) recorded
	 */
	public long getMaxDurationInNs() {
		Long indicator = (Long) timingMonitor.getIndicator("MAX");
		return (indicator != null) ? indicator : 0;
	}

	/**
	 * @return the average duration (in nanoseconds) recorded
	 */
	public long getAvgDurationInNs() {
		Double indicator = (Double) timingMonitor.getIndicator("AVG");
		// The average is a Double and is truncated to whole nanoseconds. For example, 1500000.7 ns
		// becomes 1500000 ns.
		return (indicator != null) ? (long) indicator.doubleValue() : 0;
	}

	/**
	 * @return the latest duration (in milliseconds) recorded
	 */
	public long getLatestDuration() {
		// toMillis truncates rather than rounds. For example, 1999999 ns gives 1 ms and 999999 ns
		// gives 0 ms.
		return TimeUnit.NANOSECONDS.toMillis(getLatestDurationInNs());
	}

	/**
	 * @return the average duration (in milliseconds) recorded
	 */
	public long getAvgDuration() {
		return TimeUnit.NANOSECONDS.toMillis(getAvgDurationInNs());
	}

	/**
	 * @return the maximum duration (in milliseconds) recorded
	 */
	public long getMaxDuration() {
		return TimeUnit.NANOSECONDS.toMillis(getMaxDurationInNs());
	}

	/**
	 * @return the total duration (in milliseconds) recorded
	 */
	public long getTotalDuration() {
		Long indicator = (Long) timingMonitor.getIndicator("TOTAL");
		return (indicator != null) ? TimeUnit.NANOSECONDS.toMillis(indicator.longValue()) : 0;
	}
}
