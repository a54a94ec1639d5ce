package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.query.monitoring.impl.EventStatisticsWithThreadLocal;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * Streaming queries statistics.
 * 
 */
public class StreamNodeStatistics
		extends AbstractStatistics {

	// ****** STATISTICS NAMES ****** //
	/** Update count statistics */
	public static final String UPDATE_COUNT = "Update calculation - Count since statistics enabled";

	/** Average update time statistics */
	public static final String AVG_UPDATE_TIME = "Update calculation - avg (ms)";

	/** Latest update time statistics */
	public static final String LAST_UPDATE_TIME = "Update calculation - latest (ms)";

	/** Maximum update time statistics */
	public static final String MAX_UPDATE_TIME = "Update calculation - max (ms)";

	/** Restart count statistics */
	public static final String RESTART_COUNT = "Stream node restart - Count since statistics enabled";

	// ****** FIELDS ****** //

	/** Counter of restarts */
	protected final AtomicLong restartCount = new AtomicLong();

	/** Update timing monitor */
	protected final EventStatisticsWithThreadLocal updateTimingStatistics;

	// ****** CTOR ****** //

	public StreamNodeStatistics() {
		// Default group name used when none is given.
		this("Stream Node Statistics");
	}

	/**
	 * ctor
	 * 
	 * @param name
	 *            the statistics group name
	 */
	public StreamNodeStatistics(String name) {
		super(name);

		// Creates the update timing monitor
		this.updateTimingStatistics = new EventStatisticsWithThreadLocal("Update Time Monitor");

		// Registers all the statistics names
		this.registerStandaloneStatistic(UPDATE_COUNT);
		this.registerStandaloneStatistic(AVG_UPDATE_TIME);
		this.registerStandaloneStatistic(LAST_UPDATE_TIME);
		this.registerStandaloneStatistic(MAX_UPDATE_TIME);
		this.registerStandaloneStatistic(RESTART_COUNT);
	}

	// ****** STANDALONE IMPL ****** //

	protected void enableStandaloneStatistics() {
		// Enabling and disabling both reset counters, so counts cover only the period since the
		// last switch.
		this.updateTimingStatistics.enableAll();
		this.reset();
	}

	protected void disableStandaloneStatistics() {
		this.updateTimingStatistics.disableAll();
		this.reset();
	}

	/**
	 * Clears the restart counter and all timing data together.
	 */
	protected void reset() {
		this.restartCount.set(0L);
		this.updateTimingStatistics.reset();
	}

	// ****** UPDATE METHODS ****** //

	/**
	 * Call when an update is about to start.
	 */
	protected void startUpdate() {
		// Timing is started and ended per thread, so begin and end must be called on the same
		// thread.
		this.updateTimingStatistics.beginTiming();
	}

	/**
	 * Call when an update just finished.
	 */
	protected void endUpdate() {
		this.updateTimingStatistics.endTiming();
	}

	/**
	 * Call when an update just finished, with its duration.
	 */
	protected void onUpdateFinished(long duration) {
		// Records a duration measured elsewhere, bypassing begin and end timing.
		this.updateTimingStatistics.recordDuration(duration);
	}

	/**
	 * Call when a restart occurs.
	 */
	protected void onRestart() {
		this.restartCount.incrementAndGet();
	}

	// ****** GETTER ****** //

	@Override
	protected Class<?> getType(String statisticName) {
		if (statisticName.equals(UPDATE_COUNT)) {
			return Long.class;
		}
		else if (statisticName.equals(AVG_UPDATE_TIME)) {
			return Long.class;
		}
		else if (statisticName.equals(LAST_UPDATE_TIME)) {
			return Long.class;
		}
		else if (statisticName.equals(MAX_UPDATE_TIME)) {
			return Long.class;
		}
		else if (statisticName.equals(RESTART_COUNT)) {
			return Long.class;
		}
		return super.getType(statisticName);
	}

	protected Object getValue(String statisticName) throws Exception {

		// Each name maps to one getter; unknown names fall through to the parent lookup at the
		// end.
		if (statisticName.equals(UPDATE_COUNT)) {
			return getUpdateCount();
		}
		else if (statisticName.equals(AVG_UPDATE_TIME)) {
			return getAvgUpdateTiming();
		}
		else if (statisticName.equals(LAST_UPDATE_TIME)) {
			return getLatestUpdateTiming();
		}
		else if (statisticName.equals(MAX_UPDATE_TIME)) {
			return getMaxUpdateTiming();
		}
		else if (statisticName.equals(RESTART_COUNT)) {
			return getRestartCount();
		}
		// Falls back to the parent type lookup, not a value lookup, for names not handled here.
		return super.getType(statisticName);
	}

	/**
	 * @return the restartCount
	 */
	protected long getRestartCount() {
		return restartCount.get();
	}

	/**
	 * @return the maxUpdateTiming
	 */
	protected long getMaxUpdateTiming() {
		return this.updateTimingStatistics.getMaxDuration();
	}

	/**
	 * @return the latestUpdateTiming
	 */
	protected long getLatestUpdateTiming() {
		return this.updateTimingStatistics.getLatestDuration();
	}

	/**
	 * @return the avgUpdateTiming
	 */
	protected long getAvgUpdateTiming() {
		return this.updateTimingStatistics.getAvgDuration();
	}

	/**
	 * @return the updateCount
	 */
	protected long getUpdateCount() {
		// The update count is the number of durations recorded by the timing monitor.
		return this.updateTimingStatistics.getDurationCount();
	}

}
