package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

/**
 * Holds statistics of an {@link IContinuousQueryHandler}.
 *
 *
 */
public abstract class AContinuousHandlerStatistics extends AbstractStatistics implements IStatistics {

	/** Latest duration of the compute impacts method of the handler. */
	public static final String LATEST_COMPUTE_IMPACTS_DURATION = "Compute impacts - latest (ms)";
	/** Max duration of the compute impacts method of the handler. */
	public static final String MAX_COMPUTE_IMPACTS_DURATION = "Compute impacts - max (ms)";
	/** Avg duration of the compute impacts method of the handler. */
	public static final String AVG_COMPUTE_IMPACTS_DURATION = "Compute impacts - avg (ms)";

	/** Latest duration of the plan retrievals method of the handler. */
	public static final String LATEST_PLAN_RETRIEVALS_DURATION = "Plan retrievals - latest (ms)";
	/** Max duration of the plan retrieval method of the handler. */
	public static final String MAX_PLAN_RETRIEVALS_DURATION = "Plan retrievals - max (ms)";
	/** Avg duration of the plan retrievals method of the handler. */
	public static final String AVG_PLAN_RETRIEVALS_DURATION = "Plan retrievals - avg (ms)";

	/** Latest duration of all the event steps of this event. */
	public static final String LATEST_TOTAL_DURATION = "Total - latest (ms)";
	/** Max duration of all the event steps of this event. */
	public static final String MAX_TOTAL_DURATION = "Total - max (ms)";
	/** Avg duration of all the event steps of this event. */
	public static final String AVG_TOTAL_DURATION = "Total - avg (ms)";

	/**
	 * Each name is both the displayed label and the lookup key, so renaming one changes the
	 * exposed statistic. Every registered name must also be matched in getType and getValue. Some
	 * labels, such as "Total - latest (ms)", are identical to those in AContinuousQueryStatistics.
	 */
	public AContinuousHandlerStatistics(final String name) {
		super(name);
		this.registerStandaloneStatistic(LATEST_COMPUTE_IMPACTS_DURATION);
		this.registerStandaloneStatistic(MAX_COMPUTE_IMPACTS_DURATION);
		this.registerStandaloneStatistic(AVG_COMPUTE_IMPACTS_DURATION);
		this.registerStandaloneStatistic(LATEST_PLAN_RETRIEVALS_DURATION);
		this.registerStandaloneStatistic(MAX_PLAN_RETRIEVALS_DURATION);
		this.registerStandaloneStatistic(AVG_PLAN_RETRIEVALS_DURATION);
		this.registerStandaloneStatistic(LATEST_TOTAL_DURATION);
		this.registerStandaloneStatistic(MAX_TOTAL_DURATION);
		this.registerStandaloneStatistic(AVG_TOTAL_DURATION);
	}
	
	@Override
	protected Class<?> getType(final String statisticName) {
		// Names match ignoring case. All nine statistics are Long, and any other name gives
		// Object.class instead of deferring to the superclass.
		if (statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		}else if (statisticName.equalsIgnoreCase(AVG_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		}else if (statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		}else if (statisticName.equalsIgnoreCase(LATEST_PLAN_RETRIEVALS_DURATION)) {
			return Long.class;
		}else if (statisticName.equalsIgnoreCase(AVG_PLAN_RETRIEVALS_DURATION)) {
			return Long.class;
		}else if (statisticName.equalsIgnoreCase(MAX_PLAN_RETRIEVALS_DURATION)) {
			return Long.class;
		}else if (statisticName.equalsIgnoreCase(LATEST_TOTAL_DURATION)) {
			return Long.class;
		}else if (statisticName.equalsIgnoreCase(AVG_TOTAL_DURATION)) {
			return Long.class;
		}else if (statisticName.equalsIgnoreCase(MAX_TOTAL_DURATION)) {
			return Long.class;
		}
		return Object.class;
	}
	
	@Override
	protected Object getValue(final String statisticName) throws Exception {
		// Names match ignoring case. The long results are boxed to Long, matching getType. Any
		// other name is passed to the superclass.
		if (statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_DURATION)) {
			return this.getLatestComputeImpactsDuration();
		}else if (statisticName.equalsIgnoreCase(AVG_COMPUTE_IMPACTS_DURATION)) {
			return this.getAvgComputeImpactsDuration();
		}else if (statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_DURATION)) {
			return this.getMaxComputeImpactsDuration();
		}else if (statisticName.equalsIgnoreCase(LATEST_PLAN_RETRIEVALS_DURATION)) {
			return this.getLatestPlanRetrievalsDuration();
		}else if (statisticName.equalsIgnoreCase(AVG_PLAN_RETRIEVALS_DURATION)) {
			return this.getAvgPlanRetrievalsDuration();
		}else if (statisticName.equalsIgnoreCase(MAX_PLAN_RETRIEVALS_DURATION)) {
			return this.getMaxPlanRetrievalsDuration();
		}else if (statisticName.equalsIgnoreCase(LATEST_TOTAL_DURATION)) {
			return this.getLatestTotalDuration();
		}else if (statisticName.equalsIgnoreCase(AVG_TOTAL_DURATION)) {
			return this.getAvgTotalDuration();
		}else if (statisticName.equalsIgnoreCase(MAX_TOTAL_DURATION)) {
			return this.getMaxTotalDuration();
		}
		return super.getValue(statisticName);
	}
	
	/**
	 * @return the last recorded compute impacts duration.
	 */
	public abstract long getLatestComputeImpactsDuration();
	
	/**
	 * @return the maximum recorded compute impacts duration.
	 */
	public abstract long getMaxComputeImpactsDuration();
	
	/**
	 * @return the average recorded compute impacts duration.
	 */
	public abstract long getAvgComputeImpactsDuration();
	
	/**
	 * @return the last recorded plan retrievals duration
	 */
	public abstract long getLatestPlanRetrievalsDuration();
	
	/**
	 * @return the maximum plan retrievals duration.
	 */
	public abstract long getMaxPlanRetrievalsDuration();
	
	/**
	 * @return  the average plan retrievals duration.
	 */
	public abstract long getAvgPlanRetrievalsDuration();
	
	/**
	 * @return the last event total duration.
	 */
	public abstract long getLatestTotalDuration();
	
	/**
	 * @return the maximum event total duration.
	 */
	public abstract long getMaxTotalDuration();
	
	/**
	 * @return the average event total duration.
	 */
	public abstract long getAvgTotalDuration();
}
