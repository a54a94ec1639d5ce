package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Statistics for one continuous query node evaluation:
 * <ul>
 * <li>computing the impacts (per stream)
 * <li>query evaluation
 * <li>publishing the query update (for all the streams)
 * </ul>
 * 
 * A callback {@link #onUpdatePublicationFinished(Object)} will be called when the last
 * callback for all the streams is called, triggering the recording of the total duration
 * and resetting the accumulated publication duration.
 * 
 */
public class ContinuousQueryNodeStatistics extends AContinuousQueryStatistics implements IStatistics {

	/** Statistics identifiers */
	public static final String AVG_COMPUTE_IMPACTS_DURATION = "Compute impacts - avg (ms)";
	public static final String AVG_QUERY_EVALUATION_DURATION = "Query evaluation - avg (ms)";
	public static final String AVG_QUERY_UPDATE_PUBLICATION_DURATION = "Publication - avg (ms)";
	public static final String AVG_QUERY_TOTAL_DURATION = "Total - avg (ms)";

	/** Statistics measuring the total "Compute Impacts" duration (before the query evaluation) */
	protected final EventStatistics computeImpactsTimingStatistics = new EventStatistics("Compute Impacts duration");
	/** Statistics measuring the query evaluation duration */
	protected final EventStatistics queryEvaluationTimingStatistics = new EventStatistics("Query evaluation duration");
	/** Statistics measuring the query update publication duration */
	protected final EventStatistics queryUpdatePublicationTimingStatistics = new EventStatistics("Query update publication duration");
	/** Statistics measuring the total query processing duration */
	protected final EventStatistics queryTotalTimingStatistics = new EventStatistics("Query global duration");
	/** Statistic measuring the registration duration */
	protected final AtomicLong registrationDuration = new AtomicLong();
	/** Raw value accumulating the update publication durations of all the streams, until the publication finishes. */
	protected final LongAdder updatePublicationTiming = new LongAdder();

	/**
	 * Constructor
	 */
	public ContinuousQueryNodeStatistics() {
		this("Continuous query statistics");
	}

	/**
	 * Constructor
	 * 
	 * @param name The name of the statistics.
	 */
	public ContinuousQueryNodeStatistics(String name) {
		// Only the four average statistics are registered as standalone. The latest and max names
		// are matched only in getValue.
		super(name);

		// Register "standalone statistics"
		registerStandaloneStatistic(AVG_COMPUTE_IMPACTS_DURATION);
		registerStandaloneStatistic(AVG_QUERY_EVALUATION_DURATION);
		registerStandaloneStatistic(AVG_QUERY_UPDATE_PUBLICATION_DURATION);
		registerStandaloneStatistic(AVG_QUERY_TOTAL_DURATION);
	}

	@Override
	protected void enableStandaloneStatistics() {
		computeImpactsTimingStatistics.enableAll();
		queryEvaluationTimingStatistics.enableAll();
		queryUpdatePublicationTimingStatistics.enableAll();
		queryTotalTimingStatistics.enableAll();

		// Reset after switching so figures from before the switch do not mix into the new averages
		// and maxima.
		reset();
	}

	@Override
	protected void disableStandaloneStatistics() {
		computeImpactsTimingStatistics.disableAll();
		queryEvaluationTimingStatistics.disableAll();
		queryUpdatePublicationTimingStatistics.disableAll();
		queryTotalTimingStatistics.disableAll();

		// Same as on enable: drops all accumulated figures.
		reset();
	}

	@Override
	protected void reset() {
		computeImpactsTimingStatistics.reset();
		queryEvaluationTimingStatistics.reset();
		queryUpdatePublicationTimingStatistics.reset();
		queryTotalTimingStatistics.reset();
		
		// The registration duration is cleared too, so it reads 0 until recordRegistrationTime is
		// called again.
		registrationDuration.set(0);
		// A publication sum still pending is discarded, so the next onUpdatePublicationFinished
		// only sees durations added after this point.
		updatePublicationTiming.reset();
	}

	@Override
	protected Class<?> getType(String statisticName) {
		// Names are compared ignoring case. Only the averages get a type here; every other name,
		// including the latest and max ones, falls through to the superclass.
		if (statisticName.equalsIgnoreCase(AVG_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(AVG_QUERY_EVALUATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(AVG_QUERY_UPDATE_PUBLICATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(AVG_QUERY_TOTAL_DURATION)) {
			return Long.class;
		} else {
			return super.getType(statisticName);
		}
	}

	@Override
	protected Object getValue(String statisticName) throws Exception {
		// Latest and max names are literals rather than constants, so a rename must keep them in
		// line with the strings written by report code.
		if (statisticName.equalsIgnoreCase("Compute impacts - latest (ms)")) {
			return getLatestComputeImpactsDuration();
		} else if (statisticName.equalsIgnoreCase(AVG_COMPUTE_IMPACTS_DURATION)) {
			return getAvgComputeImpactsDuration();
		} else if (statisticName.equalsIgnoreCase("Compute impacts - max (ms)")) {
			return getMaxComputeImpactsDuration();
		} else if (statisticName.equalsIgnoreCase("Evaluation - latest (ms)")) {
			return getLatestQueryEvaluationDuration();
		} else if (statisticName.equalsIgnoreCase(AVG_QUERY_EVALUATION_DURATION)) {
			return getAvgQueryEvaluationDuration();
		} else if (statisticName.equalsIgnoreCase("Evaluation - max (ms)")) {
			return getMaxQueryEvaluationDuration();
		} else if (statisticName.equalsIgnoreCase("Publication - latest (ms)")) {
			return getLatestQueryUpdatePublicationDuration();
		} else if (statisticName.equalsIgnoreCase(AVG_QUERY_UPDATE_PUBLICATION_DURATION)) {
			return getAvgQueryUpdatePublicationDuration();
		} else if (statisticName.equalsIgnoreCase("Publication - max (ms)")) {
			return getMaxQueryUpdatePublicationDuration();
		} else if (statisticName.equalsIgnoreCase("Total - latest (ms)")) {
			return getLatestQueryTotalDuration();
		} else if (statisticName.equalsIgnoreCase(AVG_QUERY_TOTAL_DURATION)) {
			return getAvgQueryTotalDuration();
		} else if (statisticName.equalsIgnoreCase("Total - max (ms)")) {
			return getMaxQueryTotalDuration();
		} else if (statisticName.equalsIgnoreCase("Registration - latest (ms)")) {
			return getRegistrationDuration();
		} else {
			// Any name not matched above, in any case, is resolved by the superclass.
			return super.getValue(statisticName);
		}
	}

	/**
	 * Records the duration of the query registration.
	 * 
	 * @param duration The duration (ns).
	 */
	public void recordRegistrationTime(long duration) {
		// Overwrites the previous value, so only the latest registration is kept, in ns.
		this.registrationDuration.set(duration);
	}
	
	/**
	 * Records the duration of the compute impacts phase.
	 * 
	 * @param duration The duration (ns).
	 */
	public void recordComputeImpactsDuration(long duration) {
		this.computeImpactsTimingStatistics.recordDuration(duration);
	}

	/**
	 * Records the duration of the query evaluation.
	 * 
	 * @param duration The duration (ns).
	 */
	public void recordQueryEvaluationDuration(long duration) {
		this.queryEvaluationTimingStatistics.recordDuration(duration);
	}

	/**
	 * Record the update publication duration for one of the streams impacting the query. This should be
	 * called for each stream, to get the full update publication duration. If {@link #recordQueryEvaluationDuration}
	 * has not been previously called, the total duration will be missing the query evaluation duration.
	 *
	 * @param event This parameter is not used.
	 * @param duration The duration (ns)
	 */
	public void recordUpdatePublication(Object event, long duration) {
		// The LongAdder lets publication callbacks from several streams add without locking.
		// Example: streams taking 2 ms and 3 ms give 5 ms once onUpdatePublicationFinished runs.
		updatePublicationTiming.add(duration);
	}
	
	/**
	 * Called when the <b>last</b> query update publication finishes.
	 * 
	 * Record the global update publication time for this node and resets the accumulated publication duration.
	 * Triggers the total duration computation of the query (impacts + evaluation + update publication)
	 * 
	 * @param event This parameter is not used.
	 *            
	 * @return The total update publication time.
	 */
	public long onUpdatePublicationFinished(Object event) {
		// Measure the update publication time
		long notificationDuration = updatePublicationTiming.longValue();

		// Record publication first. The total below reads the publication statistic's latest
		// value, so the total must come after it.
		queryUpdatePublicationTimingStatistics.recordDuration(notificationDuration);
		// Aggregate the impacts + query evaluation + publication duration
		queryTotalTimingStatistics.recordDuration(queryEvaluationTimingStatistics.getLatestDurationInNs()
				+ computeImpactsTimingStatistics.getLatestDurationInNs() + queryUpdatePublicationTimingStatistics.getLatestDurationInNs());

		// Clears the per-stream sum so the next update's publications start again from zero.
		updatePublicationTiming.reset();

		// Returns the raw sum in ns, unlike the getters, which convert to ms.
		return notificationDuration;
	}

	/**
	 * @return The registration duration (ms);
	 */
	@Override
	public long getRegistrationDuration() {
		// Conversion truncates, so 1,999,999 ns reads as 1 ms.
		return TimeUnit.NANOSECONDS.toMillis(getRegistrationDurationInNs());
	}

	/**
	 * @return The latest duration of the compute impacts phase (ms).
	 */
	public long getLatestComputeImpactsDuration() {
		return computeImpactsTimingStatistics.getLatestDuration();
	}

	/**
	 * @return The average duration of the compute impacts phase (ms).
	 */
	public long getAvgComputeImpactsDuration() {
		return computeImpactsTimingStatistics.getAvgDuration();
	}

	/**
	 * @return The biggest duration of the compute impacts phase (ms).
	 */
	public long getMaxComputeImpactsDuration() {
		return computeImpactsTimingStatistics.getMaxDuration();
	}

	/**
	 * @return The latest duration of the evaluation of entries against the query
	 *         (ms).
	 */
	public long getLatestQueryEvaluationDuration() {
		return queryEvaluationTimingStatistics.getLatestDuration();
	}

	/**
	 * @return The average duration of the evaluation of entries against the query
	 *         (ms).
	 */
	public long getAvgQueryEvaluationDuration() {
		return queryEvaluationTimingStatistics.getAvgDuration();
	}

	/**
	 * @return The biggest duration of the evaluation of entries against the query
	 *         (ms).
	 */
	public long getMaxQueryEvaluationDuration() {
		return queryEvaluationTimingStatistics.getMaxDuration();
	}

	/**
	 * @return The latest total query processing duration (ms).
	 */
	public long getLatestQueryTotalDuration() {
		return queryTotalTimingStatistics.getLatestDuration();
	}

	/**
	 * @return The average total query processing duration (ms).
	 */
	public long getAvgQueryTotalDuration() {
		return queryTotalTimingStatistics.getAvgDuration();
	}

	/**
	 * @return The biggest total query processing duration (ms).
	 */
	public long getMaxQueryTotalDuration() {
		return queryTotalTimingStatistics.getMaxDuration();
	}

	/**
	 * @return The latest duration of update notification in OLAP query (ms).
	 */
	public long getLatestQueryUpdatePublicationDuration() {
		return queryUpdatePublicationTimingStatistics.getLatestDuration();
	}

	/**
	 * @return The average duration of update notification in OLAP query (ms).
	 */
	public long getAvgQueryUpdatePublicationDuration() {
		return queryUpdatePublicationTimingStatistics.getAvgDuration();
	}

	/**
	 * @return The biggest duration of update notification in OLAP query (ms).
	 */
	public long getMaxQueryUpdatePublicationDuration() {
		return queryUpdatePublicationTimingStatistics.getMaxDuration();
	}
	
	/**
	 * The stream key is ignored. Each per-stream getter returns the node-wide figure.
	 */
	@Override
	public long getLatestComputeImpactsDuration(String streamKey) {
		return getLatestComputeImpactsDuration();
	}

	@Override
	public long getLatestQueryEvaluationDuration(String streamKey) {
		return getLatestQueryEvaluationDuration();
	}

	@Override
	public long getLatestQueryTotalDuration(String streamKey) {
		return getLatestQueryTotalDuration();
	}

	/**
	 * "Notification" in the interface name maps to this class's "publication" statistic.
	 */
	@Override
	public long getLatestQueryUpdateNotificationDuration(String streamKey) {
		return getLatestQueryUpdatePublicationDuration();
	}

	@Override
	public long getAvgComputeImpactsDuration(String streamKey) {
		return getAvgComputeImpactsDuration();
	}

	@Override
	public long getAvgQueryEvaluationDuration(String streamKey) {
		return getAvgQueryEvaluationDuration();
	}

	@Override
	public long getAvgQueryUpdateNotificationDuration(String streamKey) {
		return getAvgQueryUpdatePublicationDuration();
	}

	@Override
	public long getAvgQueryTotalDuration(String streamKey) {
		return getAvgQueryTotalDuration();
	}
	/**
	 * @return The registration duration in ns.
	 */
	public long getRegistrationDurationInNs() {
		// Raw stored value, not converted.
		return this.registrationDuration.get();
	}
}
