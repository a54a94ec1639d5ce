package com.syvirel.biz.pivot.query.monitoring.impl;

import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesEntry;
import com.syvirel.biz.pivot.query.aggregates.impl.ContinuousQueryRegistry;
import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.procedure.TObjectIntProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * Monitor of a continuous handler registered on a {@link StreamNode}. Provides
 * statistics specific to this handler. <br>
 * Timing statistics are recorded, as well as the entries the handler is
 * interested in.
 * 
 *
 */
public class CrossedContextContinuousHandlerMonitor extends AContinuousHandlerMonitor implements IMonitoredComponent {

	/** The {@link StreamNode} to which this monitor is attached. */
	protected final StreamNode<?> streamNode;

	/** Handler instance information. */
	protected final IAggregatesContinuousHandlerInfo handlerInfo;
	/** Statistics of this handler. */
	protected final CrossedContextContinuousHandlerStatistics statistics;

	/** Mapping between locations interested in the update and the associated {@link AggregatesEntry} index. */
	protected final TObjectIntHashMap<ILocation> locationEntriesIdx = new TObjectIntHashMap<>();

	/** List of available operations */
	protected final static List<IOperationInfo> availableOperations;
	static {
		// Init list of available monitoring operations
		List<IOperationInfo> _availableOperations = new ArrayList<>();

		// The operation name must match the report() method, which returns the String declared
		// here.
		_availableOperations.add(new SimpleCallOperationInfo("report", "Report all statistics of the handler", String.class));

		// Built once and shared by every monitor. It cannot be modified, so callers cannot change
		// the operations of all instances.
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	/**
	 * Constructor.
	 * 
	 * @param handlerInfo The handler instance information.
	 * @param streamNode The {@link StreamNode} to monitor.
	 */
	public CrossedContextContinuousHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo, StreamNode<?> streamNode) {
		this.handlerInfo = handlerInfo;
		this.streamNode= streamNode;
		this.statistics = new CrossedContextContinuousHandlerStatistics("Statistics for handler " + handlerInfo);
		// The enabled state is copied only at construction. Enabling or disabling the stream node
		// later does not reach this monitor.
		if (this.streamNode.getStatistics().isEnabled()) {
			this.statistics.enableAll(); // Enable monitoring to keep consistent with the stream node monitor
		}
		
	}

	// -------------------------------------------------------------------------
	// Information adapters.
	// -------------------------------------------------------------------------
	public List<IProperty> getAvailableAttributes() {
		// The attribute key matches the getAggregatesEntries getter name.
		return Arrays.<IProperty>asList(
				new Property("Aggregates Entries", "AggregatesEntries")
			);
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// A handler monitor is a leaf with no monitored children.
		return Collections.<String, CrossedContextContinuousHandlerMonitor>emptyMap();
	}

	@Override
	public CrossedContextContinuousHandlerStatistics getStatistics() {
		return this.statistics;
	}

	@Override
	public String[] getAggregatesEntries() {
		// One slot per location, not per distinct entry. An entry index held by two locations is
		// listed twice.
		final String[] res = new String[locationEntriesIdx.size()];

		final ContinuousQueryRegistry contQueryRegistry = this.streamNode.getRegistry();
		final IDictionary<AggregatesEntry>  registeredEntries = contQueryRegistry.getAggregatesEntries();
		// A counter object is needed because the anonymous procedure cannot assign a captured
		// local variable.
		final AtomicInteger idx = new AtomicInteger();

		// Entries are rendered with the most recent version's hierarchical mapping, whatever
		// version they were registered against.
		final IHierarchicalMapping hierarchicalMapping = streamNode.getQueryEngine().getPivot().getMostRecentVersion().getAggregateProvider().getHierarchicalMapping();

		this.locationEntriesIdx.forEachValue(new TIntProcedure() {

			@Override
			public boolean execute(int entryIndex) {
				AggregatesEntry entry = registeredEntries.read(entryIndex);
				res[idx.getAndIncrement()] = entry.toHumanMessage(hierarchicalMapping);

				// Returning true makes Trove visit every value; false would stop the loop and
				// leave null slots in res.
				return true;
			}
		});

		
		return res;
	}

	/**
	 * Register a new location<->entry index assertion pair. If the location is
	 * already present, it will be updated. This method should be called only when
	 * the entry is associated to a registered continuous handler.
	 * 
	 * @param location   The location interested in the entry.
	 * @param entryIndex The entries index.
	 */
	public void addEntry(ILocation location, int entryIndex) {
		// put overwrites, so a location maps to at most one entry index, the latest one added.
		this.locationEntriesIdx.put(location, entryIndex);
	}

	/**
	 * Removes all the location<->entry index pairs corresponding to the specified
	 * index from this handler.
	 * 
	 * @param entryIndex The entry index to remove.
	 */
	@Override
	public void removeEntry(int entryIndex) {
		// retainEntries keeps only pairs for which the procedure returns true. This removes every
		// location mapped to entryIndex; if none match, nothing changes.
		this.locationEntriesIdx.retainEntries(new TObjectIntProcedure<ILocation>() {
			@Override
			public boolean execute(ILocation location, int entryIdx) {
				return entryIdx != entryIndex;
			}
		});
	}

	/**
	 * Provide an access to the location to interested entries mapping of this
	 * handler.
	 * 
	 * @return The location to interested entries indices mapping.
	 */
	public TObjectIntHashMap<ILocation> getLocationEntriesIndexMapping() {
		// Returns the live map, so changes made by the caller change this monitor's entries.
		return this.locationEntriesIdx;
	}



	/**
	 * Add a context nested node to the crossed context handler statistics.
	 * 
	 * @param contextGroupId ID of the handler node.
	 * @param handlerMonitor {@link HandlerNodeMonitor} instance of the handler
	 *                       node.
	 */
	public void registerHandlerNode(int contextGroupId, HandlerNodeMonitor handlerMonitor) {
		
		// Stored by contextGroupId; if the ID is already registered, the new statistics are
		// ignored.
		this.statistics.registerHandlerNode(contextGroupId, handlerMonitor.getStatistics());
	}

	/**
	 * Remove a handler node from this.
	 * 
	 * @param contextGroupId ID of the removed handler node.
	 */
	public void unregisterHandlerNode(int contextGroupId) {
		this.statistics.unregisterHandlerNode(contextGroupId);
	}

	/**
	 * Write timing statistics for the "compute impacts" phase of a context
	 * migration.
	 * 
	 * @param contextGroupId ID of the handler node.
	 */
	public void onComputeImpactsFinished(int contextGroupId) {
		// Has no effect when contextGroupId is not registered.
		this.statistics.onComputeImpactsFinished(contextGroupId);
	}

	/**
	 * Write timing statistics for the "plan retrievals" phase of a context
	 * migration.
	 * 
	 * @param contextGroupId ID of the handler node.
	 */
	public void onPlanRetrievalsFinished(int contextGroupId) {
		this.statistics.onPlanRetrievalsFinished(contextGroupId);
	}

	/**
	 * Record the timing of all retrieval plans and impacts combined when a context
	 * migration is completed.
	 */
	public void onEventProcessingEnd() {
		// Must follow the per-node phase callbacks of the event, because it records and then
		// clears their sums.
		this.statistics.onEventProcessingEnd();
	}

	/**
	 * 
	 * @return A multiline human-readable string containing statistics about this.
	 */
	public String report() {
		final StringBuilder sb = new StringBuilder();

		// Durations come from the statistics getters in ms; each line ends with "\n" whatever the
		// platform.
		sb.append(String.format("%s: %s\n", "Continuous handler plugin key", this.handlerInfo.getPluginKey()))
				.append("\n")
				.append("LATEST TIME:\n")
				.append("-----------------------------------------------\n")
				.append(String.format("%s: %d ms\n", "Total - latest (ms)", this.statistics.getLatestTotalDuration()))
				.append(String.format("%s: %d ms\n", "Compute impacts - latest (ms)", this.statistics.getLatestComputeImpactsDuration()))
				.append(String.format("%s: %d ms\n", "Plan retrievals - latest (ms)", this.statistics.getLatestPlanRetrievalsDuration()))
				.append("AVG TIME:\n")
				.append(String.format("%s: %d ms\n", "Total - avg (ms)", this.statistics.getAvgTotalDuration()))
				.append(String.format("%s: %d ms\n", "Compute impacts - avg (ms)", this.statistics.getAvgComputeImpactsDuration()))
				.append(String.format("%s: %d ms\n", "Plan retrievals - avg (ms)", this.statistics.getAvgPlanRetrievalsDuration()))
				.append("-----------------------------------------------\n")
				.append("MAX TIME:\n")
				.append(String.format("%s: %d ms\n", "Total - max (ms)", this.statistics.getMaxTotalDuration()))
				.append(String.format("%s: %d ms\n", "Compute impacts - max (ms)", this.statistics.getMaxComputeImpactsDuration()))
				.append(String.format("%s: %d ms\n", "Plan retrievals - max (ms)", this.statistics.getMaxPlanRetrievalsDuration()));

		return sb.toString();
	}
	
	/**
	 * Record the metrics for the last event processing.
	 * 
	 * @param sb the string builder in which we report the statistics
	 * 
	 */
	public void reportLastEventStatistics(StringBuilder sb) {
		// Appends to the caller's builder without clearing it, and reports only the latest values.
		sb.append(String.format("%s: %s\n", "Continuous handler plugin key", this.handlerInfo.getPluginKey()))
				.append(String.format("%s: %d ms\n", "Total - latest (ms)", this.statistics.getLatestTotalDuration()))
				.append(String.format("%s: %d ms\n", "Compute impacts - latest (ms)", this.statistics.getLatestComputeImpactsDuration()))
				.append(String.format("%s: %d ms\n", "Plan retrievals - latest (ms)", this.statistics.getLatestPlanRetrievalsDuration()));
	}



}
