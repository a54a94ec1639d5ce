package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

/**
 * Statistics of a continuous query.
 *
 *
 */
public abstract class AContinuousQueryStatistics extends AbstractStatistics implements IStatistics {

	/** Registration duration. */
	public static final String REGISTRATION_DURATION = "Registration - latest (ms)";
	
	/** Latest duration of the compute impacts method of the query. */
	public static final String LATEST_COMPUTE_IMPACTS_DURATION = "Compute impacts - latest (ms)";
	/** Max duration of the compute impacts method of the query. */
	public static final String MAX_COMPUTE_IMPACTS_DURATION = "Compute impacts - max (ms)";

	/** Latest duration of the evaluation method of the query. */
	public static final String LATEST_QUERY_EVALUATION_DURATION = "Evaluation - latest (ms)";
	/** Max duration of the evaluation method of the query. */
	public static final String MAX_QUERY_EVALUATION_DURATION = "Evaluation - max (ms)";

	/** Latest duration of the update publication method of the query. */
	public static final String LATEST_QUERY_UPDATE_PUBLICATION_DURATION = "Publication - latest (ms)";
	/** Max duration of the update publication method of the query. */
	public static final String MAX_QUERY_UPDATE_PUBLICATION_DURATION = "Publication - max (ms)";

	/** Latest duration for the totality of an event for the query. */
	public static final String LATEST_QUERY_TOTAL_DURATION = "Total - latest (ms)";
	/** Max duration for the totality of an event for the query. */
	public static final String MAX_QUERY_TOTAL_DURATION = "Total - max (ms)";

	/**
	 * Nine names are registered, including the registration duration. No average labels are
	 * registered, so averages are reachable only through the per-stream getters.
	 */
	public AContinuousQueryStatistics(final String name) {
		super(name);
		this.registerStandaloneStatistic(REGISTRATION_DURATION);
		this.registerStandaloneStatistic(LATEST_COMPUTE_IMPACTS_DURATION);
		this.registerStandaloneStatistic(MAX_COMPUTE_IMPACTS_DURATION);
		this.registerStandaloneStatistic(LATEST_QUERY_EVALUATION_DURATION);
		this.registerStandaloneStatistic(MAX_QUERY_EVALUATION_DURATION);
		this.registerStandaloneStatistic(LATEST_QUERY_UPDATE_PUBLICATION_DURATION);
		this.registerStandaloneStatistic(MAX_QUERY_UPDATE_PUBLICATION_DURATION);
		this.registerStandaloneStatistic(LATEST_QUERY_TOTAL_DURATION);
		this.registerStandaloneStatistic(MAX_QUERY_TOTAL_DURATION);
	}

	@Override
	protected void enableStandaloneStatistics() {
		// Both enabling and disabling reset, so figures gathered before a toggle never mix with
		// later ones.
		reset();
	}

	@Override
	protected void disableStandaloneStatistics() {
		reset();
	}

	/**
	 * Resets the statistics.
	 */
	protected abstract void reset();

	@Override
	protected Class<?> getType(String statisticName) {
		// Names match ignoring case. Unknown names go to the superclass, unlike the handler
		// statistics, which answer Object.class.
		if (statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_QUERY_EVALUATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_QUERY_EVALUATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_QUERY_UPDATE_PUBLICATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_QUERY_UPDATE_PUBLICATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_QUERY_TOTAL_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_QUERY_TOTAL_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(REGISTRATION_DURATION)) {
			return Long.class;
		}
		return super.getType(statisticName);
	}

	/**
	 * @return the duration of the registration procedure
	 */
	public abstract long getRegistrationDuration();
	
	/**
	 * @return the latest compute impacts duration on the given stream.
	 */
	public abstract long getLatestComputeImpactsDuration(String stream);

	/**
	 * @return the latest evaluation duration on the given stream.
	 */
	public abstract long getLatestQueryEvaluationDuration(String stream);

	/**
	 * @return the latest update publication duration on the given stream.
	 */
	public abstract long getLatestQueryUpdateNotificationDuration(String stream);

	/**
	 * @return the total latest duration on the given stream.
	 */
	public abstract long getLatestQueryTotalDuration(String stream);

	/**
	 * @return the average compute impacts duration on the given stream.
	 */
	public abstract long getAvgComputeImpactsDuration(String stream);

	/**
	 * @return the average evaluation duration on the given stream.
	 */
	public abstract long getAvgQueryEvaluationDuration(String stream);

	/**
	 * @return the average update publication duration on the given stream.
	 */
	public abstract long getAvgQueryUpdateNotificationDuration(String stream);

	/**
	 * @return the average total duration on the given stream.
	 */
	public abstract long getAvgQueryTotalDuration(String stream);
}
