package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextNodeStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.GetAggregatesContinuousQueryMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.HandlerNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.HandlerNodeMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.ProcessingStepTiming;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TObjectObjectProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for storing different contextualized continuous handlers and queries and provide access to monitoring information about them
 * (their statistics, etc.)
 */
public class ContextNode<EventType> implements IMonitoredComponent {

	private static final Logger LOGGER = Logger.getLogger(ContextNode.class.getName());

	/** Linked context */
	protected final IContextSnapshot context;

	/** Branch name */
	protected final String branch;

	/** The entry references of each handler registered in this context */
	protected final THashMap<IAggregatesContinuousHandlerInfo, TIntIntHashMap> handlersIndexation = new THashMap<IAggregatesContinuousHandlerInfo, TIntIntHashMap>();

	/**
	 * Per registered query, the set of entry indexes it owns, one bit per entry;
	 * handlersIndexation counts references per entry instead.
	 */
	protected final THashMap<IRegisteredGetAggregatesContinuousQuery, IBitmap> cQueriesIndexation = new THashMap<IRegisteredGetAggregatesContinuousQuery, IBitmap>();

	/**
	 * Holds one monitor per key of handlersIndexation, created in indexHandler.
	 */
	protected final THashMap<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor> handlerMonitors = new THashMap<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor>();

	/**
	 * Keyed by continuous query name rather than by registered query, so two queries with one name
	 * share a slot.
	 */
	protected final THashMap<String, ContinuousQueryNodeMonitor> cQueryMonitors = new THashMap<String, ContinuousQueryNodeMonitor>();

	/** Statistics for this context node */
	protected final ContextNodeStatistics statistics;

	/** Crossed context group monitor that is associated with this crossed context node */
	protected final ContextGroupMonitor contextGroupMonitor;

	/** Handler node monitors grouper (used to compute top k) */
	protected final HandlerNodeMonitorsGrouper handlerMonitorsGrouper;

	/** Continuous query node monitors grouper (used to compute top k) */
	protected final ContinuousQueryNodeMonitorsGrouper cQueryMonitorsGrouper;

	/** Containing stream node monitor */
	protected final StreamNode<EventType> parentStream;

	/**
	 * Filled once by the static block at the end of the class and never changed afterwards.
	 */
	protected static final List<IOperationInfo> availableOperations;

	/**
	 * Constructor.
	 */
	protected ContextNode(
			IContextSnapshot context,
			StreamNode<EventType> streamNode,
			ContextGroupMonitor contextGroupMonitoring) {
		this.context = context;
		// The context must hold an IBranch; its name is read once here.
		this.branch = context.get(IBranch.class).getName();
		this.parentStream = streamNode;

		this.contextGroupMonitor = contextGroupMonitoring;

		this.statistics = createContextNodeStatistics();
		// statistics, the context group monitor and the parent stream are already assigned when
		// this is handed to the groupers.
		this.handlerMonitorsGrouper = new HandlerNodeMonitorsGrouper(this);
		this.cQueryMonitorsGrouper = new ContinuousQueryNodeMonitorsGrouper(this);

		// Statistics follow the stream's enabled state only at construction.
		if(streamNode.getStatistics().isEnabled()){
			this.statistics.enableAll();
		}
	}

	protected ContextNodeStatistics createContextNodeStatistics() {
		return new ContextNodeStatistics();
	}

	/**
	 * The second name of each property matches a getter of this class, such as
	 * getNbOfContinuousQueries or getContextValues.
	 */
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(new IProperty[] {
				new Property("Nb of Continuous Queries", "NbOfContinuousQueries"),
				new Property("Nb of Registered Handlers", "NbOfRegisteredHandlers"),
				new Property("Context Values", "ContextValues"),
				new Property("Branch", "Branch") });
	}

	/**
	 * Gets the number of registered continuous queries in this context.
	 * 
	 * @return the number of registered continuous queries
	 */
	public int getNbOfContinuousQueries() {
		return cQueriesIndexation.size();
	}

	/**
	 * Gets the number of registered handlers in this context.
	 * 
	 * @return the number of registered handlers
	 */
	public int getNbOfRegisteredHandlers() {
		return handlersIndexation.size();
	}

	/**
	 * Gets the registered handlers infos in this context.
	 * 
	 * @return the registered handlers
	 */
	public Set<IAggregatesContinuousHandlerInfo> getRegisteredHandlers() {
		return handlersIndexation.keySet();
	}

	/**
	 * Gets the branch of this context 
	 * 
	 * @return the branch name of the context
	 */
	public String getBranch() {
		return branch;
	}

	/**
	 * @return the {@link ContextGroupMonitor} associated with this context node
	 */
	public ContextGroupMonitor getContextGroupMonitoring() {
		return contextGroupMonitor;
	}

	/**
	 * Converts the context values to a string array, to display in monitoring
	 * 
	 * @return the context values as an array of string
	 */
	public String[] getContextValues() {
		return ContextUtils.contextValuesToStrings(context.getContextValues());
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public ContextNodeStatistics getStatistics() {
		return statistics;
	}
	
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		final Map<String, IMonitoredComponent> children = new LinkedHashMap<String, IMonitoredComponent>();
		children.put("By handler", handlerMonitorsGrouper);
		children.put("By GAQ", cQueryMonitorsGrouper);
		return children;
	}

	/**
	 * Gets the monitor associated with the given handler info
	 * 
	 * @param handlerInfo to be monitored
	 * @return the monitor associated with the handler looked for
	 */
	public HandlerNodeMonitor getHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo) {
		return handlerMonitors.get(handlerInfo);
	}

	/**
	 * Gets all monitored continuous queries in this context
	 * @return a map of monitor associated with their continuous query name
	 */
	public Map<String, ContinuousQueryNodeMonitor> getContinuousGAQMonitors() {
		// Returns the node's own map, not a copy.
		return cQueryMonitors;
	}

	/**
	 * Registers a query with the given registered handler to the monitoring structures
	 * 
	 * @param handler The handler registered
	 * @param registeredQuery The container of the continuous query associated with this handler
	 * @param entryIdx The index of the handler-query pair in the continuous query manager
	 */
	protected void register(IAggregatesContinuousHandlerInfo handler, IRegisteredGetAggregatesContinuousQuery registeredQuery, int entryIdx) {
		// Taken before indexing, so the recorded registration time covers both index updates and
		// the group notification.
		final long startTime = System.nanoTime();

		// indexQuery must run before the statistics block below, since it creates the
		// cQueryMonitors entry that is looked up there by name.
		indexHandler(handler, entryIdx);
		indexQuery(registeredQuery, entryIdx);

		contextGroupMonitor.onRegistrationFinished(parentStream.getStream().getType());

		if (statistics.isEnabled()) {
			statistics.endRegistrationWithStartTime(startTime);
			cQueryMonitors.get(registeredQuery.getContinuousQuery().getName()).recordRegistration(statistics);
		}
	}

	/**
	 * Unregisters the GetAggregate query from the crossed context node
	 * 
	 * @param registeredQuery The container of the continuous query associated with this handler
	 * @param handlersRestriction The set of handlers to remove from the registered query entry
	 * @return <code>true</code> if the context is empty after unregistration, <code>false</code> otherwise
	 */
	protected boolean unregister(IRegisteredGetAggregatesContinuousQuery registeredQuery, Set<IAggregatesContinuousHandlerInfo> handlersRestriction) {
		final long startTime = System.nanoTime();

		// remove returns null for a query that was never registered here, in which case no handler
		// reference is touched.
		final IBitmap cQueryEntries = cQueriesIndexation.remove(registeredQuery);
		final String queryName = registeredQuery.getContinuousQuery().getName();
		cQueryMonitors.remove(queryName);

		// Once the last query is gone, every handler index is dropped at once instead of being
		// decremented entry by entry.
		if (cQueriesIndexation.isEmpty()) {
			handlersIndexation.clear();
		} else if (cQueryEntries != null) {
			// Only handlers named in handlersRestriction lose their references to these entries;
			// other handlers keep theirs.
			for (IAggregatesContinuousHandlerInfo handler : handlersRestriction) {
				// References are decremented before the handler and its monitor are removed,
				// because removeEntriesReferences reads handlerMonitors.
				final boolean toRemove = removeEntriesReferences(handler, cQueryEntries);
				if (toRemove) {
					handlersIndexation.remove(handler);
					handlerMonitors.remove(handler);
					// Undoes the stream-level registration made in indexHandler, under the same
					// context group id.
					parentStream.getHandlerMonitor(handler).unregisterHandlerNode(contextGroupMonitor.getContextGroupId());
				}
			}
		}

		final String parentStreamType = parentStream.getStream().getType();
		// The group-level query monitor is looked up by name after the local monitor has already
		// been removed.
		contextGroupMonitor.getContinuousGAQMonitor(queryName).unregisterContinuousQueryNode(parentStreamType);
		contextGroupMonitor.onUnregistrationFinished(parentStreamType);

		if (statistics.isEnabled()) {
			statistics.endUnregistrationWithStartTime(startTime);
		}
		// True means no query is left, so the caller can drop this node.
		return cQueriesIndexation.isEmpty();
	}

	/**
	 * Removes the references of the input entries in the given handler's info
	 * 
	 * @param handler The handler for which the entries' references must be removed
	 * @param entries The registered query entries for which the references should be removed
	 * @return <code>true</code> if the given handler doesn't have references in the context anymore
	 */
	private boolean removeEntriesReferences(IAggregatesContinuousHandlerInfo handler, IBitmap entries) {
		// Remove entries from the referenced handler's entries
		final TIntIntHashMap references = handlersIndexation.get(handler);
		final HandlerNodeMonitor handlerMonitor = handlerMonitors.get(handler);
		// Bitmap positions are long; they were set from int entry indexes in indexQuery, so
		// narrowing back to int keeps the value.
		entries.forEachBit(new IMatchProcedure() {
			@Override
			public boolean match(long row) {
				// Decrement the number of references of entry
				int nbOfReferences = references.get((int) row);
				nbOfReferences--;
				// Example: with references {7: 2}, entry 7 drops to {7: 1} and is kept; a second
				// unregistration removes it and tells the handler monitor.
				if (nbOfReferences <= 0) {
					references.remove((int) row);
					// Monitoring
					handlerMonitor.removeEntry((int) row);
				} else {
					references.put((int) row, nbOfReferences);
				}
				return true;
			}
		});

		// Remove the handler if no entries corresponding to the handler are still in the manager entries
		return references.isEmpty();
	}

	/**
	 * Indexes the index of the pair (query, handler) by the given handler
	 * 
	 * @param handler The handler to use as index key
	 * @param idx The entry index to add
	 */
	private void indexHandler(IAggregatesContinuousHandlerInfo handler, int idx) {
		TIntIntHashMap references = handlersIndexation.get(handler);
		if (references == null) {
			references = new TIntIntHashMap();
			handlersIndexation.put(handler, references);

			// The first time a handler is seen, a node monitor is created and registered with the
			// stream's handler monitor under this context group id.
			final CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor = parentStream.getHandlerMonitor(handler);
			final HandlerNodeMonitor handlerMonitor = new HandlerNodeMonitor(handler, this, crossedContextHandlerMonitor);
			handlerMonitors.put(handler, handlerMonitor);
			crossedContextHandlerMonitor.registerHandlerNode(contextGroupMonitor.getContextGroupId(), handlerMonitor);
		}
		// Puts 1 for a new entry index, otherwise adds 1. Example: registering entry 7 twice for
		// the same handler gives {7: 2}.
		references.adjustOrPutValue(idx, 1, 1);
	}

	/**
	 * Indexes the index of the pair (query, handler) by the given query
	 * 
	 * @param registeredQuery The query to use as index key
	 * @param idx The entry index to add
	 */
	private void indexQuery(IRegisteredGetAggregatesContinuousQuery registeredQuery, int idx) {
		IBitmap bitmap = cQueriesIndexation.get(registeredQuery);
		if (bitmap == null) {
			bitmap = new Bitmap();
			cQueriesIndexation.put(registeredQuery, bitmap);

			final IGetAggregatesContinuousQuery cQuery = registeredQuery.getContinuousQuery();
			final GetAggregatesContinuousQueryMonitor crossedStreamQueryMonitor = contextGroupMonitor.getContinuousGAQMonitor(cQuery.getName());
			final ContinuousQueryNodeMonitor continuousQueryNodeMonitor = new ContinuousQueryNodeMonitor(cQuery, this, crossedStreamQueryMonitor);
			cQueryMonitors.put(cQuery.getName(), continuousQueryNodeMonitor);
			crossedStreamQueryMonitor.registerContinuousQueryNode(parentStream.getStream().getType(), continuousQueryNodeMonitor);
		}
		// Setting a bit already set leaves the bitmap unchanged, so a query keeps one bit per
		// entry however often it is indexed.
		bitmap.set(idx);
	}

	/**
	 * @param queryName the name of the continuous query looked for
	 * @return the continuous query node associated with the name
	 */
	public ContinuousQueryNodeMonitor getContinuousQueryMonitor(String queryName) {
		return cQueryMonitors.get(queryName);
	}

	/**
	 * @return Gets this node's parent stream node type
	 */
	public String getStreamType() {
		return parentStream.getStream().getType();
	}

	/**
	 * @return A String representative statistics about the context. Contains information
	 *         about its events to process and top K
	 */
	public String report() {
		final StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s: %s\n", "Context group id", contextGroupMonitor.getContextGroupId()))
		.append("\n")
		.append(String.format("%s: %s\n", "Context values", contextValuesAsString()))
		// Statistics
		.append(String.format("%s: %s\n", "Events - Count since statistics enabled", statistics.getEventCount()))
		.append(String.format("%s: %d ms\n", "Events - latest (ms)", statistics.getLatestEventDuration()))
		.append(String.format("%s: %d ms\n", "Events - avg (ms)", statistics.getAvgEventDuration()))
		.append(String.format("%s: %d ms\n", "Events - max (ms)", statistics.getMaxEventDuration()))
		// Top K
		.append("-----------------------------------------------\n")
		.append(cQueryMonitorsGrouper.getTopK(5, ProcessingStepTiming.EVENT));
		return sb.toString();
	}

	/** Appends the context group id, the context values and the event count to the given builder. */
	public void reportLastEventStatistics(StringBuilder sb) {
		sb.append(String.format("%s: %s\n", "Context group id", contextGroupMonitor.getContextGroupId()))
		.append(String.format("%s: %s\n", "Context values", contextValuesAsString()))
		.append(String.format("%s: %s\n", "Events - Count since statistics enabled", statistics.getEventCount()));
	}

	protected String contextValuesAsString() {
		// Starts with a newline so each value appears on its own tab-indented line below the
		// label.
		final StringBuilder sb = new StringBuilder("\n");
		final String indentation = "\t";
		final String[] cv = getContextValues();
		for (String context : cv) {
			sb.append(indentation).append(context).append("\n");
		}
		return sb.toString();
	}

	protected ContextNode<EventType>.Snapshot snapshot(
			IActivePivotVersion pivotVersion,
			EventType event,
			IDictionary<AggregatesEntry> entries) {
		return new Snapshot(pivotVersion, event, entries);
	}

	@Override
	public String toString() {
		return "ContextNode [context=" + context + ", branch=" + branch
				+ ", parentStream=" + parentStream + "]";
	}

	/** A snapshot of the content of a {@link ContextNode}. */
	public class Snapshot {

		final EventType event;
		
		protected final IDictionary<AggregatesEntry> entries;

		protected final THashMap<IAggregatesContinuousHandlerInfo, TIntIntHashMap> snapshotHandlersIndexation;

		protected final THashMap<IRegisteredGetAggregatesContinuousQuery, IBitmap> snapshotQueriesIndexation;

		protected final THashMap<IRegisteredGetAggregatesContinuousQuery, IMeasuresProvider> querySpecificMeasuresProviders;

		protected final THashMap<String, ContinuousQueryNodeMonitor> snapshotContinuousQueryMonitors;

		protected final THashMap<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor> snapshotHandlerMonitors;

		protected Snapshot(IActivePivotVersion pivotVersion, EventType event, IDictionary<AggregatesEntry> entries) {
			this.event = event;
			this.entries = entries;

			// Index maps are copied entry by entry so later register or unregister calls on the
			// node do not change this snapshot.
			final THashMap<IAggregatesContinuousHandlerInfo, TIntIntHashMap> handlersIndexation = ContextNode.this.handlersIndexation;
			snapshotHandlersIndexation = new THashMap<IAggregatesContinuousHandlerInfo, TIntIntHashMap>(handlersIndexation.size());
			handlersIndexation.forEachEntry(new TObjectObjectProcedure<IAggregatesContinuousHandlerInfo, TIntIntHashMap>() {
				@Override
				public boolean execute(IAggregatesContinuousHandlerInfo handler, TIntIntHashMap index) {
					// TIntIntHashMap's copy constructor gives the snapshot its own reference
					// counts.
					final TIntIntHashMap indexCopy = new TIntIntHashMap(index);
					snapshotHandlersIndexation.put(handler, indexCopy);
					return true;
				}
			});

			final long pivotVersionId = pivotVersion.getEpochId();
			final THashMap<IRegisteredGetAggregatesContinuousQuery, IBitmap> nodeQueriesIndexation = ContextNode.this.cQueriesIndexation;
			snapshotQueriesIndexation = new THashMap<IRegisteredGetAggregatesContinuousQuery, IBitmap>(nodeQueriesIndexation.size());
			querySpecificMeasuresProviders = new THashMap<IRegisteredGetAggregatesContinuousQuery, IMeasuresProvider>(nodeQueriesIndexation.size());
			nodeQueriesIndexation.forEachEntry(new TObjectObjectProcedure<IRegisteredGetAggregatesContinuousQuery, IBitmap>() {
				@Override
				public boolean execute(IRegisteredGetAggregatesContinuousQuery query, IBitmap index) {
					final long registrationEpochId = query.getRegistrationVersionId();
					// Queries registered on an epoch later than the snapshot's version are left
					// out; a query registered on the same epoch is kept.
					if (registrationEpochId > pivotVersionId) {
						// The query was registered on a later version than the input pivot version -> ignore the query
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.fine("Ignoring the query " + query.getContinuousQuery().getName()
									+ " that was registered on a later pivot version (current snapshot on version " + pivotVersionId
									+ ", query registered on version " + registrationEpochId + ")");
						}
						return true;
					}
					// Only kept queries get a cloned bitmap in the snapshot.
					final IBitmap indexCopy = (IBitmap) index.clone();
					snapshotQueriesIndexation.put(query, indexCopy);
					final Collection<IMeasureMemberDescription> additionalMeasures = query.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures();
					// Only queries with additional measures get a provider, so getMeasuresProvider
					// returns null for the others.
					if (additionalMeasures != null && !additionalMeasures.isEmpty()) {	
						final IMeasuresProvider measuresProvider = pivotVersion.getOrCreateMeasuresProvider(query);
						querySpecificMeasuresProviders.put(query, measuresProvider);
					}
					return true;
				}
			});

			final THashMap<String, ContinuousQueryNodeMonitor> nodeQueryMonitors = ContextNode.this.cQueryMonitors;
			// The monitor maps are new, but the monitor objects are shared with the node.
			snapshotContinuousQueryMonitors = new THashMap<String, ContinuousQueryNodeMonitor>(nodeQueryMonitors.size());
			nodeQueryMonitors.forEachEntry(new TObjectObjectProcedure<String, ContinuousQueryNodeMonitor>() {
				@Override
				public boolean execute(String name, ContinuousQueryNodeMonitor monitor) {
					snapshotContinuousQueryMonitors.put(name, monitor);
					return true;
				}
			});

			final THashMap<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor> handlerMonitors = ContextNode.this.handlerMonitors;
			snapshotHandlerMonitors = new THashMap<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor>(handlerMonitors.size());
			handlerMonitors.forEachEntry(new TObjectObjectProcedure<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor>() {
				@Override
				public boolean execute(IAggregatesContinuousHandlerInfo handlerInfo, HandlerNodeMonitor handlermonitor) {
					snapshotHandlerMonitors.put(handlerInfo, handlermonitor);
					return true;
				}
			});
		}

		/**
		 * Context, statistics and group monitor are read from the live node, not from the
		 * snapshot.
		 */
		public IContextSnapshot getContext() {
			return context;
		}

		public ContextNodeStatistics getStatistics() {
			return statistics;
		}

		public ContextGroupMonitor getContextGroupMonitor() {
			return contextGroupMonitor;
		}

		public AggregatesEntry getEntry(int entryId) {
			// Reads from the dictionary passed to the constructor, which the snapshot does not
			// copy.
			return entries.read(entryId);
		}

		public Map<IAggregatesContinuousHandlerInfo, TIntIntHashMap> getHandlersIndexation() {
			return snapshotHandlersIndexation;
		}

		public Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> getQueriesIndexation() {
			return snapshotQueriesIndexation;
		}

		public IMeasuresProvider getMeasuresProvider(IRegisteredGetAggregatesContinuousQuery registeredQuery) {
			return querySpecificMeasuresProviders.get(registeredQuery);
		}

		public HandlerNodeMonitor getHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo) {
			return snapshotHandlerMonitors.get(handlerInfo);
		}

		public ContinuousQueryNodeMonitor getContinuousQueryMonitor(String queryName) {
			return snapshotContinuousQueryMonitors.get(queryName);
		}

		public String getStreamType() {
			return ContextNode.this.getStreamType();
		}

		@Override
		public String toString() {
			return "Snapshot [event=" + event + ", contextNode=" + ContextNode.this + "]";
		}

	}

	static {
		// Runs at class initialisation and fills the final static list used by
		// getAvailableOperations.
		final List<IOperationInfo> _availableOperations = new ArrayList<>();
		_availableOperations.add(new SimpleCallOperationInfo("report", "Report all statistics of the context node", String.class));
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

}
