package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * 
 * Statistics for a registered continuous handler. Records the
 * different timing from the handler's nested nodes and then compute global
 * timing statistics.
 * 
 *
 */
public class CrossedContextContinuousHandlerStatistics extends AContinuousHandlerStatistics implements IStatistics {

	/** The handler nodes statistics instances, indexed by context group ID. */
	protected final Map<Integer, HandlerNodeStatistics> handlerNodesStatisticsByContext = new ConcurrentHashMap<>();

	/** Statistics measuring the timing of the "Compute Impacts" phase. */
	protected final EventStatistics computeImpactsTimingStatistics = new EventStatistics("Compute impacts timing");
	/** Statistics measuring the timing of the "Plan Retrievals" phase. */
	protected final EventStatistics planRetrievalsTimingStatistics = new EventStatistics("Retrieval planning timing");
	/** Statistics measuring the total timing of an context migration event. */
	protected final EventStatistics totalTimingStatistics = new EventStatistics("Total event processing timing");

	/** Accumulated duration of the "Compute Impacts" phase for the current event. */
	protected final LongAdder computeImpactsTiming = new LongAdder();
	/** Accumulated duration of the "Plan Retrievals" phase for the current event. */
	protected final LongAdder planRetrievalsTiming = new LongAdder();

	/**
	 * Constructor.
	 */
	public CrossedContextContinuousHandlerStatistics() {
		this("Crossed-context continuous handler monitor");
	}

	/**
	 * Constructor.
	 * 
	 * @param name The name of the statistics.
	 */
	public CrossedContextContinuousHandlerStatistics(String name) {
		super(name);
	}

	protected void enableStandaloneStatistics() {
		this.computeImpactsTimingStatistics.enableAll();
		this.planRetrievalsTimingStatistics.enableAll();
		this.totalTimingStatistics.enableAll();

		// Reset after switching so sums from before the switch are not recorded as a new event.
		reset();
	}

	protected void disableStandaloneStatistics() {
		this.computeImpactsTimingStatistics.disableAll();
		this.planRetrievalsTimingStatistics.disableAll();
		this.totalTimingStatistics.disableAll();

		// Same as on enable: pending sums and recorded statistics are dropped.
		reset();
	}

	protected void reset() {
		this.computeImpactsTimingStatistics.reset();
		this.planRetrievalsTimingStatistics.reset();
		this.totalTimingStatistics.reset();

		this.computeImpactsTiming.reset();
		this.planRetrievalsTiming.reset();
	}
	
	/**
	 * Add a context nested node to the crossed context handler statistics.
	 * 
	 * @param contextGroupId ID of the handler node.
	 * @param statistics {@link HandlerNodeStatistics} instance of the handler node.
	 */
	public void registerHandlerNode(int contextGroupId, HandlerNodeStatistics statistics) {
		// putIfAbsent keeps the first statistics for an ID. A new registration under that ID takes
		// effect only after unregisterHandlerNode.
		this.handlerNodesStatisticsByContext.putIfAbsent(contextGroupId, statistics);
	}
	
	/**
	 * Remove a handler node from this.
	 * 
	 * @param contextGroupId ID of the removed handler node.
	 */
	public void unregisterHandlerNode(int contextGroupId) {
		// After removal, phase callbacks for this ID are silently ignored.
		this.handlerNodesStatisticsByContext.remove(contextGroupId);
	}
	
	/**
	 * Write timing statistics for the "compute impacts" phase of a context migration.
	 * 
	 * @param contextGroupId ID of the handler node.
	 */
	public void onComputeImpactsFinished(int contextGroupId) {
		// Adds the node's latest phase duration to the event sum. Two calls for the same node in
		// one event count it twice.
		HandlerNodeStatistics handlerNodeStat = this.handlerNodesStatisticsByContext.get(contextGroupId);
		if (handlerNodeStat != null) {
			this.computeImpactsTiming.add(handlerNodeStat.getLatestComputeImpactsDuration());
		}
	}
	
	/**
	 * Write timing statistics for the "plan retrievals" phase of a context migration.
	 * 
	 * @param contextGroupId ID of the handler node.
	 */
	public void onPlanRetrievalsFinished(int contextGroupId) {
		// Same rule as compute impacts: unknown IDs are skipped and each call adds once.
		HandlerNodeStatistics handlerNodeStat = this.handlerNodesStatisticsByContext.get(contextGroupId);
		if (handlerNodeStat != null) {
			this.planRetrievalsTiming.add(handlerNodeStat.getLatestPlanRetrievalsDuration());
		}
	}
	
	/**
	 * Record the timing of all retrieval plans and impacts combined when a context migration is completed.
	 */
	public void onEventProcessingEnd() {
		// Example: node A reports impacts 4 and plans 1, node B reports impacts 2 and plans 3.
		// That records impacts 6, plans 4 and total 10.
		long computeImpactsTime = this.computeImpactsTiming.longValue();
		long planRetrievalsTime = this.planRetrievalsTiming.longValue();
		// summed compute impacts duration of every nested context node for this context migration event.
		this.computeImpactsTimingStatistics.recordDuration(computeImpactsTime);
		// summed plan retrievals duration of every nested context node for this context migration event.
		this.planRetrievalsTimingStatistics.recordDuration(planRetrievalsTime);
		// total duration of the context migration event handling.
		this.totalTimingStatistics.recordDuration(computeImpactsTime + planRetrievalsTime);
		// reset for the next context migration.
		this.computeImpactsTiming.reset();
		this.planRetrievalsTiming.reset();
	}

	@Override
	public long getLatestComputeImpactsDuration() {
		return this.computeImpactsTimingStatistics.getLatestDuration();
	}

	@Override
	public long getMaxComputeImpactsDuration() {
		return this.computeImpactsTimingStatistics.getMaxDuration();
	}

	@Override
	public long getAvgComputeImpactsDuration() {
		return this.computeImpactsTimingStatistics.getAvgDuration();
	}
	
	@Override
	public long getLatestPlanRetrievalsDuration() {
		return this.planRetrievalsTimingStatistics.getLatestDuration();
	}

	@Override
	public long getMaxPlanRetrievalsDuration() {
		return this.planRetrievalsTimingStatistics.getMaxDuration();
	}

	@Override
	public long getAvgPlanRetrievalsDuration() {
		return this.planRetrievalsTimingStatistics.getAvgDuration();
	}
	
	@Override
	public long getLatestTotalDuration() {
		return this.totalTimingStatistics.getLatestDuration();
	}

	@Override
	public long getMaxTotalDuration() {
		return this.totalTimingStatistics.getMaxDuration();
	}

	@Override
	public long getAvgTotalDuration() {
		return this.totalTimingStatistics.getAvgDuration();
	}


}
