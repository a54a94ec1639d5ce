/*
 * Groups continuous-handler monitors and restricts top-K timing to three steps: compute impacts,
 * plan retrievals and the whole event. getChildDuration reads one figure from a handler's
 * statistics for a given aggregation type and step. AVG selects the average getters, and any other
 * aggregation type selects the latest ones. A step with no matching getter yields -1.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Arrays;
import java.util.List;

/**
 *
 * Groups a set of {@link AContinuousHandlerMonitor}.
 *
 *
 */
public abstract class AContinuousHandlerMonitorsGrouper<ChildType extends AContinuousHandlerMonitor> extends AMonitorsGrouper<ChildType> implements IMonitoredComponent{

	/** The processing step timings filtered for the handlers. */
	protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = new ProcessingStepTiming[]{ProcessingStepTiming.COMPUTE_IMPACTS, ProcessingStepTiming.PLAN_RETRIEVALS, ProcessingStepTiming.EVENT};
	@Override
	public List<IProperty> getAvailableAttributes() {
		// The only attribute listed is the handler count.
		return Arrays.asList(new IProperty[]{new Property("NbOfContinuousHandlers")});
	}

	/**
	 * @return The number of continuous handlers
	 */
	public abstract int getNbOfContinuousHandlers();

	@Override
	protected long getChildDuration(final ChildType handler, final TimingAggregationType timeType, final ProcessingStepTiming timeName) {
		final AContinuousHandlerStatistics statistics = handler.getStatistics();
		// Only AVG reads averages; every other aggregation type falls through to the latest-value
		// branch.
		switch (timeType) {
		case AVG:
			switch (timeName) {
			case COMPUTE_IMPACTS:
				return statistics.getAvgComputeImpactsDuration();
			case PLAN_RETRIEVALS:
				return statistics.getAvgPlanRetrievalsDuration();
			case EVENT:
				return statistics.getAvgTotalDuration();
			default:
				// -1 marks a step this grouper does not time, for example QUERY_EVALUATION.
				return -1;
			}

		default:
			switch (timeName) {
			case COMPUTE_IMPACTS:
				return statistics.getLatestComputeImpactsDuration();
			case PLAN_RETRIEVALS:
				return statistics.getLatestPlanRetrievalsDuration();
			case EVENT:
				return statistics.getLatestTotalDuration();
			default:
				return -1;
			}
		}
	}
	
	@Override
	protected String getComponentType() {
		return "continuous handlers";
	}

	@Override
	protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
		// Returns the shared static array itself, not a copy.
		return PROCESSING_STEP_TIMINGS;
	}
}
