/*
 * Exposes one continuous handler of a context node to the monitoring framework as a leaf component
 * with one attribute, one "report" operation and its own HandlerNodeStatistics. Listing and
 * removing aggregates entries are delegated to the crossed-context handler monitor. That monitor's
 * location-to-entry-index mapping is reused here, so compute-impacts timings recorded by location
 * are charged to the entry index that monitor uses. report formats latest, average and max
 * durations read from the statistics.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Continuous monitor and data provider for a continuous query per handler.
 * 
 * Manages multiple entries corresponding to aggregated location-scope couples
 * and the associated handler statistics.
 */
public class HandlerNodeMonitor extends AContinuousHandlerMonitor implements IMonitoredComponent {

	/** Associated context node */
	protected final ContextNode<?> contextNode;
	/** Associated handler monitor in the context node **/
	protected final CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor;
	
	/** Continuous handler info */
	protected final IAggregatesContinuousHandlerInfo handlerInfo;
	/** Continuous query statistics */
	protected final HandlerNodeStatistics statistics;
	
	/** Reversed lookup info */
	protected final TObjectIntHashMap<ILocation> locationEntryIndex;
	
	/** Available operations */
	protected static final List<IOperationInfo> availableOperations;

	static {
		// Built once in the static block and wrapped as unmodifiable, so every instance returns
		// the same read-only list of operations.
		final List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();
		_availableOperations.add(new SimpleCallOperationInfo("report", "Report all statistics of the handler", String.class));
		availableOperations = Collections.unmodifiableList(_availableOperations);
	};

	/**
	 * Constructor
	 */
	public HandlerNodeMonitor(
			IAggregatesContinuousHandlerInfo handlerInfo,
			ContextNode<?> contextNode, 
			CrossedContextContinuousHandlerMonitor contHandlerMonitor) {
		super();
		this.handlerInfo = handlerInfo;
		this.contextNode = contextNode;
		this.crossedContextHandlerMonitor = contHandlerMonitor;
		
		// Reuses the crossed-context monitor's location-to-entry mapping, so the indexes recorded
		// here are the ones that monitor lists and removes.
		this.locationEntryIndex = contHandlerMonitor.getLocationEntriesIndexMapping();
		this.statistics = new HandlerNodeStatistics("Statistics for handler " + handlerInfo);
		
		// The handler statistics are enabled only if the context node's statistics are enabled
		// when this monitor is constructed.
		if(this.contextNode.getStatistics().isEnabled()) {
			this.statistics.enableAll();
		}
	}

	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList((IProperty) new Property("Aggregates Entries", "AggregatesEntries"));
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// A handler monitor has no monitored children.
		return Collections.emptyMap();
	}

	@Override
	public HandlerNodeStatistics getStatistics() {
		return statistics;
	}

	@Override
	public String[] getAggregatesEntries() {
		return crossedContextHandlerMonitor.getAggregatesEntries();
	}

	@Override
	public void removeEntry(int entryIndex) {
		crossedContextHandlerMonitor.removeEntry(entryIndex);
	}
	
	/**
	 * Record the compute impacts duration and secondary durations (plan retrievals).
	 */
	public void recordEntryComputeImpactsTime(Object event, ILocation location, long duration) {
		// Record computeImpacts time
		if(locationEntryIndex.containsKey(location)) {
			// containsKey is checked first because a Trove TObjectIntHashMap returns its no-entry
			// value (0 by default) for an absent key, which would be indistinguishable from entry
			// 0; locations without an entry are not recorded.
			int entryIndex = locationEntryIndex.get(location);
			statistics.recordEntryImpactsComputation(event, entryIndex, duration);
		}
	}

	/**
	 * @return the crossedContextHandlerMonitor
	 */
	public CrossedContextContinuousHandlerMonitor getCrossedContextMonitor() {
		return crossedContextHandlerMonitor;
	}

	public String report() {
		final StringBuilder sb = new StringBuilder();
		// Every value is inserted with %d, so each statistics getter used here must return an
		// integral type, or String.format throws IllegalFormatConversionException.
		sb
			.append(String.format("%s: %s\n", "Handler plugin key", handlerInfo.getPluginKey())).append("\n")
			.append(String.format("%s: %d ms\n", "Nb of impact computations", statistics.getLastNumberOfComputeImpacts()))
			.append("-----------------------------------------------\n")
			.append("LATEST TIME:\n")
			.append(String.format("%s: %d ms\n", "Compute impacts - latest (ms)", statistics.getLatestComputeImpactsDuration()))
			.append(String.format("%s: %d ms\n", "Plan retrievals - latest (ms)", statistics.getLatestPlanRetrievalsDuration()))
			.append(String.format("%s: %d ms\n", "Total - latest (ms)", statistics.getLatestTotalDuration()))
			.append("-----------------------------------------------\n")
			.append("AVG TIME:\n")
			.append(String.format("%s: %d ms\n", "Compute impacts - avg (ms)", statistics.getAvgComputeImpactsDuration()))
			.append(String.format("%s: %d ms\n", "Plan retrievals - avg (ms)", statistics.getAvgPlanRetrievalsDuration()))
			.append(String.format("%s: %d ms\n", "Total - avg (ms)", statistics.getAvgTotalDuration()))
			.append("-----------------------------------------------\n")
			.append("MAX TIME:\n")
			.append(String.format("%s: %d ms\n", "Compute impacts - max (ms)", statistics.getMaxComputeImpactsDuration()))
			.append(String.format("%s: %d ms\n", "Plan retrievals - max (ms)", statistics.getMaxPlanRetrievalsDuration()))
			.append(String.format("%s: %d ms\n", "Total - max (ms)", statistics.getMaxTotalDuration()));
		return sb.toString();
	}
	
}
