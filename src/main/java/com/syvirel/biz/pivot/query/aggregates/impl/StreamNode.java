/*
 * Tracks, for one stream, which continuous queries are registered under which context groups, and
 * exposes that data as a monitored component. register and unregister keep three structures in
 * step: context nodes keyed by context group id, handler monitors with a per-handler registration
 * count, and query monitors keyed by query name. The engine is attached as a stream listener when
 * the first context node appears and detached when the last one is removed. The reports and the
 * monitoring tree read these structures, and Snapshot captures the context nodes that match an
 * event's branch.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.logging.MessagesQueries;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextNodesGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.CrossedContextContinuousHandlerMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.ProcessingStepTiming;
import com.syvirel.biz.pivot.query.monitoring.impl.StreamContinuousQueryNodeMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.StreamNodeStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.TimingAggregationType;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TObjectIntProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Monitored node of an {@link IStream}, holding the context nodes and handler monitors
 * of the continuous queries registered on that stream.
 */
public class StreamNode<EventType> implements IMonitoredComponent {
	private static final Logger LOGGER = MessagesQueries.getLogger(StreamNode.class);

	protected final IStream<EventType> stream;

	protected final ContinuousQueryRegistry registry;

	protected final AAggregatesContinuousQueryEngine engine;

	/**
	 * One context node per context group id. retrieveContextNode creates a node on demand, and
	 * unregister removes it when the node's own unregister returns true.
	 */
	protected final TIntObjectMap<ContextNode<EventType>> contextNodes = new TIntObjectHashMap<ContextNode<EventType>>();

	/**
	 * Its key set is the set of registered handlers, so getRegisteredHandlerInfos and
	 * getNbOfContinuousHandlers read from this map and not from handlerContextMapping.
	 */
	protected final Map<IAggregatesContinuousHandlerInfo, CrossedContextContinuousHandlerMonitor> handlerMonitors = new ConcurrentHashMap<IAggregatesContinuousHandlerInfo, CrossedContextContinuousHandlerMonitor>();
	
	/**
	 * Counts the registrations of each handler. register adds one, and unregister subtracts one
	 * for each handler in its restriction set. Example: after two registrations of the same
	 * handler the count is 2, and one unregister leaves 1 and keeps the monitor.
	 */
	protected final TObjectIntMap<IAggregatesContinuousHandlerInfo> handlerContextMapping = new TObjectIntHashMap<IAggregatesContinuousHandlerInfo>();

	/**
	 * Keyed by continuous query name, so a second query with the same name replaces the first
	 * query's monitor, and unregistering either name removes the entry.
	 */
	protected final THashMap<String, ContinuousQueryNodeMonitor> cQueryMonitors = new THashMap<String, ContinuousQueryNodeMonitor>();

	protected final StreamNodeStatistics statistics;

	protected final CrossedContextContinuousHandlerMonitorsGrouper handlerMonitorsGrouper;

	protected final ContextNodesGrouper contextNodesGrouper;

	protected final StreamContinuousQueryNodeMonitorsGrouper cQueryNodesGrouper;

	protected static final List<IOperationInfo> availableOperations;

	static {
		final List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();
		// The only advertised operation, named like report() and declared with a String result.
		_availableOperations.add(new SimpleCallOperationInfo("report",
				"Report all statistics of the stream node", String.class));
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	protected StreamNode(final ContinuousQueryRegistry registry, final AAggregatesContinuousQueryEngine engine, final IStream<EventType> stream) {
		this.registry = registry;
		this.stream = stream;
		this.engine = engine;

		this.statistics = new StreamNodeStatistics();
		// Each grouper receives this node so it can build its view from the node's maps.
		this.handlerMonitorsGrouper = new CrossedContextContinuousHandlerMonitorsGrouper(this);
		this.contextNodesGrouper = new ContextNodesGrouper(this);
		this.cQueryNodesGrouper = new StreamContinuousQueryNodeMonitorsGrouper(this);

		// Propagate engine stat
		if (engine.getStatistics().isEnabled()) {
			statistics.enableAll();
		}
	}

	/**
	 * @return the stream
	 */
	public IStream<EventType> getStream() {
		return stream;
	}

	/**
	 * @return the context nodes keyed by context id
	 */
	public Map<String, ContextNode<?>> getContextNodes() {
		final Map<String, ContextNode<?>> res = new HashMap<>();
		contextNodes.forEachEntry(new TIntObjectProcedure<ContextNode<?>>() {
			@Override
			public boolean execute(int key, ContextNode<?> value) {
				// The key is the int id with a "Context-" prefix, so id 3 becomes "Context-3". A
				// new map is built on each call.
				res.put("Context-" + key, value);
				return true;
			}
		});
		return res;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.<IProperty> asList(new Property("StreamType",
				"Stream/Type"), new Property("IsEnabled",
				"Stream/IsEnabled"), new Property("EventType",
				"eventType"), new Property(
				"NbOfContextNodes"), new Property("NbOfContinuousHandlers"));
	}

	/**
	 * @return the name of the stream's event type
	 */
	public String getEventType() {
		return stream.getEventType().getName();
	}

	/**
	 * @return getContextNodes().size()
	 */
	public int getNbOfContextNodes() {
		return contextNodes.size();
	}

	/**
	 * @return getRegisteredHandlerInfos().size()
	 */
	public int getNbOfContinuousHandlers() {
		return getRegisteredHandlerInfos().size();
	}

	public Set<IAggregatesContinuousHandlerInfo> getRegisteredHandlerInfos() {
		// Returns the live key view of the concurrent map, so it reflects later register and
		// unregister calls.
		return handlerMonitors.keySet();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public StreamNodeStatistics getStatistics() {
		return statistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		final Map<String, IMonitoredComponent> children = new LinkedHashMap<String, IMonitoredComponent>();
		children.put("By context", contextNodesGrouper);
		children.put("By handler", handlerMonitorsGrouper);
		children.put("By GAQ", cQueryNodesGrouper);
		return children;
	}

	/**
	 * @param handler
	 *            the handler info to monitor
	 * 
	 * @return the appropriate monitor
	 */
	public CrossedContextContinuousHandlerMonitor getHandlerMonitor(IAggregatesContinuousHandlerInfo handler) {
		return handlerMonitors.get(handler);
	}
	
	/**
	 * Register an aggregates continuous query. Creates new context nodes if necessary.
	 * 
	 * @param registeredQuery
	 *            the registered query
	 * @param contextGroupId
	 *            the context group id
	 * @param handlerInfo
	 *            the query handler
	 * @param locationEntriesIdx
	 *            context location to entry idx location
	 */
	protected void register(final IRegisteredGetAggregatesContinuousQuery registeredQuery, int contextGroupId, final IAggregatesContinuousHandlerInfo handlerInfo, final TObjectIntHashMap<ILocation> locationEntriesIdx) {
		// The start time is always taken, but it is recorded only when statistics are enabled.
		final long startTime = System.nanoTime();
		
		// An empty map means this is the first registration, so the engine starts listening to the
		// stream before any context node exists. Later registrations skip this step.
		if (contextNodes.isEmpty()) {
			stream.addListener(engine);
		}

		// With create set to true, the result is never null.
		final ContextNode<EventType> contextNode = retrieveContextNode(contextGroupId, true);
		
		final CrossedContextContinuousHandlerMonitor handlerMonitor =  getOrCreateHandlerMonitor(handlerInfo);
		
		// Puts 1 if the handler is absent and otherwise adds 1, which gives the reference count
		// that unregister decrements.
		handlerContextMapping.adjustOrPutValue(handlerInfo, 1, 1);
		
		// Each location entry is added to both the handler monitor and the context node. An empty
		// map still raises the handler count but adds no entries.
		locationEntriesIdx.forEachEntry(new TObjectIntProcedure<ILocation>() {

			@Override
			public boolean execute(ILocation location, int entryIdx) {
				handlerMonitor.addEntry(location, entryIdx);
				contextNode.register(handlerInfo, registeredQuery, entryIdx);
				return true;
			}
		});
		
		if (statistics.isEnabled()) {
			// The registration timing stops here, so the query monitor bookkeeping below is not
			// counted.
			statistics.endRegistrationWithStartTime(startTime);
		}
		
		final String cQueryName = registeredQuery.getContinuousQuery().getName();
		// Fetches the query monitor from the context node after the node has registered the query.
		cQueryMonitors.put(cQueryName, contextNode.getContinuousQueryMonitor(cQueryName));
	}

	protected CrossedContextContinuousHandlerMonitor getOrCreateHandlerMonitor(
			IAggregatesContinuousHandlerInfo handlerInfo) {
		CrossedContextContinuousHandlerMonitor handlerMonitor = handlerMonitors.get(handlerInfo);
		if (null == handlerMonitor) {
			// The monitor is bound to this node and created on first use for the handler.
			handlerMonitor = new CrossedContextContinuousHandlerMonitor(handlerInfo, this);
			handlerMonitors.put(handlerInfo, handlerMonitor);
		}
		return handlerMonitor;
	}

	/**
	 * Remove a registered continuous query. Removes the engine from the stream listeners
	 * when no context node remains.
	 * 
	 * @param registeredQuery
	 *            the registered query
	 * @param contextGroupId
	 * 			  the context group id
	 * @param handlersRestriction
	 *            the query handlers restriction
	 */
	protected void unregister(IRegisteredGetAggregatesContinuousQuery registeredQuery, int contextGroupId, Set<IAggregatesContinuousHandlerInfo> handlersRestriction) {
		final long startTime = System.nanoTime();

		// With create set to false, a missing node is only logged, and the handler counts and the
		// query monitor are still updated below.
		final ContextNode<EventType> contextNode = retrieveContextNode(contextGroupId, false);
		if (contextNode == null) {
			LOGGER.log(Level.SEVERE, MessageUtil.formMessage("activepivot-core",
					"EXC_CONTINUOUS_QUERY_NOT_REGISTERED", registeredQuery
							.getContinuousQuery().getName(), stream.getType()));
		} else {
			// A true result means the node no longer holds registrations. It is dropped from this
			// map and from the group monitor, and removing the last node detaches the engine,
			// which mirrors register.
			if (contextNode.unregister(registeredQuery, handlersRestriction)) {
				contextNodes.remove(contextGroupId);
				engine.getContextGroupMonitor(contextGroupId).unregisterContextNode(stream.getType());

				if (contextNodes.isEmpty()) {
					stream.removeListener(engine);
				}
			}
		}
		
		// Every handler in the restriction set is decremented, whether or not the context node was
		// found. When a count reaches 0, the count and the handler monitor are removed together.
		for (IAggregatesContinuousHandlerInfo handlerInfo : handlersRestriction) {
			handlerContextMapping.adjustValue(handlerInfo, -1);
			
			if(handlerContextMapping.get(handlerInfo) == 0) {
				handlerContextMapping.remove(handlerInfo);
				handlerMonitors.remove(handlerInfo);
			}
		}

		if (statistics.isEnabled()) {
			statistics.endUnregistrationWithStartTime(startTime);
		}
		
		// Removal is by query name alone, matching how register stored the monitor.
		cQueryMonitors.remove(registeredQuery.getContinuousQuery().getName());
	}

	/**
	 * Retrieve the appropriate context node and create one if necessary.
	 */
	private ContextNode<EventType> retrieveContextNode(int contextGroupId, boolean create) {
		ContextNode<EventType> contextNode = contextNodes.get(contextGroupId);
		// Creation path: the context comes from the registry and the group monitor from the
		// engine. The node is built through the overridable factory, registered with the group
		// monitor under the stream type, and then stored.
		if (contextNode == null && create) {
			IContextSnapshot context = registry.getContext(contextGroupId);
			ContextGroupMonitor contextGroupMonitor = engine.getContextGroupMonitor(contextGroupId);
			contextNode = createContextNode(context, contextGroupMonitor);
			contextGroupMonitor.registerContextNode(stream.getType(), contextNode);
			contextNodes.put(contextGroupId, contextNode);
		}
		return contextNode;
	}
	
	/**
	 * Creates a new {@link ContextNode}. Subclasses may override it to create their own type.
	 * @param contextSnapshot
	 * 		  the context snapshot
	 * @param contextGroupMonitor
	 * 		  the context group monitor
	 * @return a context node
	 */
	protected ContextNode<EventType> createContextNode(IContextSnapshot contextSnapshot, ContextGroupMonitor contextGroupMonitor) {
		return new ContextNode<EventType>(contextSnapshot, this, contextGroupMonitor);
	}

	/**
	 * @return the initial registry
	 */
	public ContinuousQueryRegistry getRegistry() {
		return registry;
	}

	public AAggregatesContinuousQueryEngine getQueryEngine() {
		return engine;
	}

	/**
	 * @return statistics report
	 */
	public String report() {
		final StringBuilder sb = new StringBuilder();
		// The plugin-key line is followed by an extra blank line.
		sb.append(String.format("%s: %s\n", "Stream plugin key", stream.getType())).append("\n");
		sb.append(String.format("%s: %s\n", "Events - Count since statistics enabled", statistics.getEventCount()));
		sb.append(String.format("%s: %d ms\n", "Events - latest (ms)", statistics.getLatestEventDuration()));
		sb.append(String.format("%s: %d ms\n", "Events - avg (ms)", statistics.getAvgEventDuration()));
		sb.append(String.format("%s: %d ms\n", "Events - max (ms)", statistics.getMaxEventDuration()));
		sb.append("-----------------------------------------------\n");
		// Ends with the top 5 queries ranked by event processing timing.
		sb.append(cQueryNodesGrouper.getTopK(5, ProcessingStepTiming.EVENT));
		return sb.toString();
	}

	/**
	 * @param sb
	 *            the string builder to receive the report
	 */
	public void reportLastEventStatistics(final StringBuilder sb) {
		sb.append(String.format("%s: %s\n", "Stream plugin key", stream.getType()));
		sb.append(String.format("%s: %d ms\n", "Events - latest (ms)", statistics.getLatestEventDuration()));
		// Appends handler monitors, then context nodes, then query monitors, and puts a separator
		// line before each block.
		for (CrossedContextContinuousHandlerMonitor handler : getHandlerMonitors()) {
			sb.append("-----------------------------------------------\n");
			handler.reportLastEventStatistics(sb);
		}
		contextNodes.forEachValue(new TObjectProcedure<ContextNode<EventType>>() {
			@Override
			public boolean execute(ContextNode<EventType> context) {
				sb.append("-----------------------------------------------\n");
				context.reportLastEventStatistics(sb);
				return true;
			}
		});
		for (ContinuousQueryNodeMonitor continuousGAQ : cQueryMonitors.values()) {
			sb.append("-----------------------------------------------\n").append(continuousGAQ.reportLastEventStatistics());
        }
	}

	/**
	 * @return the continuous query monitors by query name
	 */
	public Map<String, ContinuousQueryNodeMonitor> getContinuousGAQMonitors() {
		return cQueryMonitors;
	}

	/**
	 * @return nb of registered continuous queries
	 */
	public int getNbOfContinuousQueries() {
		return cQueryMonitors.size();
	}

	/**
	 * @param topK
	 *            the count
	 * @return a report of the top K continuous queries
	 */
	public String getTopKContinuousGAQs(int topK, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
		return cQueryNodesGrouper.getTopK(topK, aggregationType, processingStepTiming).buildOutput(2);
	}
	
	/**
	 * @return the collection of all handler monitors registered on this stream
	 */
	public Collection<CrossedContextContinuousHandlerMonitor> getHandlerMonitors() {
		return handlerMonitors.values();
	}
	
	@Override
	public String toString() {
		return "StreamNode [stream=" + stream + "]";
	}

	protected Snapshot snapshot(IActivePivotVersion pivotVersion, EventType event, IDictionary<AggregatesEntry> entries) {
		// Factory for the inner Snapshot, which reads this node's current context nodes.
		return new Snapshot(pivotVersion, event, entries);
	}
	
	/**
	 * A snapshot view of the stream node
	 */
	public class Snapshot {

		protected final EventType event;
		protected final String eventBranch;
		
		protected final List<ContextNode<EventType>.Snapshot> contextSnapshots;
		
		protected Snapshot(IActivePivotVersion pivotVersion, EventType event, IDictionary<AggregatesEntry> entries) {
			this.event = event;
			// The event's branch comes from the version's epoch and is compared with each context
			// node's branch below.
			this.eventBranch = pivotVersion.getEpoch().getBranch();
			this.contextSnapshots = new ArrayList<>();
			// A Trove iterator must call advance() before value() returns the current entry.
			for (final TIntObjectIterator<ContextNode<EventType>> iterator = contextNodes.iterator(); iterator.hasNext();) {
				// advance to the next entry
				iterator.advance();

				final ContextNode<EventType> contextNode = iterator.value();
				// A node is included when its branch is null, the event branch is null, or the two
				// are equal. For example, a node on branch "a" is skipped for an event on branch
				// "b".
				if (contextNode.getBranch() == null || null == eventBranch || contextNode.getBranch().equals(eventBranch)) {
					//Snapshot the context node
					ContextNode<EventType>.Snapshot nodeSnapshot = contextNode.snapshot(pivotVersion, event, entries);
					contextSnapshots.add(nodeSnapshot);
				}
			}
		}

		/**
		 * @return the contextSnapshots
		 */
		public List<ContextNode<EventType>.Snapshot> getContextSnapshots() {
			return contextSnapshots;
		}
		
		/**
		 * @return the statistics
		 */
		public StreamNodeStatistics getStatistics() {
			// Returns the outer node's live statistics, not values captured when the snapshot was
			// built.
			return statistics;
		}

		/**
		 * @return the stream plugin key
		 */
		public String getStreamType() {
			return stream.getType();
		}
		
		/**
		 * @return the handler monitors
		 */
		public Collection<CrossedContextContinuousHandlerMonitor> getHandlerMonitors() {
			// Delegates to the outer node, so the result reflects the monitors at call time. Only
			// contextSnapshots is fixed at construction.
			return StreamNode.this.getHandlerMonitors();
		}
		
	}
}
