package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.InvokeAllAction;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersion;
import com.selsaren.pivot.util.impl.OrderedPublisher;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IActivePivotVersionAware;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.context.impl.QueriesTimeLimit;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;
import com.syvirel.biz.pivot.query.aggregates.RetrievalException;
import com.syvirel.biz.pivot.query.impl.StreamEventProcessingQuery;
import com.syvirel.biz.pivot.query.monitoring.impl.AggregatesContinuousQueryEngineStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryMonitoringUtil;
import com.syvirel.biz.pivot.query.monitoring.impl.GetAggregatesContinuousQueryMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.ProcessingStepTiming;
import com.syvirel.biz.pivot.query.monitoring.impl.StreamNodesGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.TimingAggregationType;
import com.syvirel.biz.pivot.query.monitoring.impl.TimingWithIdentifier;
import com.syvirel.biz.pivot.query.monitoring.impl.TopKResultHolder;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.types.impl.ExtendedPluginInjector;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract implementation of {@link IAggregatesContinuousQueryEngine}.
 */
public abstract class AAggregatesContinuousQueryEngine implements
		IAggregatesContinuousQueryEngine {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Logger
	 */
	private static final Logger LOGGER = MessagesQueries
			.getLogger(AAggregatesContinuousQueryEngine.class);

	/** Engine exposed operations */
	protected static final List<IOperationInfo> availableOperations;

	/** Event Id generator (for logging/monitoring purpose) */
	protected static final AtomicLong eventIdGenerator = new AtomicLong(0);

	/** Delegate pivot */
	protected final IMultiVersionActivePivot pivot;

	/** Update listeners */
	protected final ContinuousQueryRegistry registry;

	/** Multi query (cube update aggregation) support */
	protected final Map<String, IMultiGetAggregatesNotificationContinuousQuery> multiQueries = new HashMap<String, IMultiGetAggregatesNotificationContinuousQuery>();

	/** Mapping between the queries and their parent multi query */
	protected final Map<IGetAggregatesContinuousQuery, IMultiGetAggregatesNotificationContinuousQuery> queryToMultiQuery = new HashMap<IGetAggregatesContinuousQuery, IMultiGetAggregatesNotificationContinuousQuery>();

	/** Subset of multi queries that have to listen AP new or removed members */
	protected final Map<String, IMultiGetAggregatesNotificationContinuousQuery> memberMultiQueries = new HashMap<String, IMultiGetAggregatesNotificationContinuousQuery>();

	/** Statistics */
	protected final AggregatesContinuousQueryEngineStatistics statistics;

	/** Listener for the multi query */
	protected final IStreamListener multiListener = new IStreamListener() {
		@Override
		public <EventType> boolean onEvent(IStream<EventType> stream,
				EventType event, IEpoch epoch) {
			return AAggregatesContinuousQueryEngine.this.onEvent(stream, event,
					epoch);
		}
	};

	/** Mapping between multi queries and their monitors */
	protected final THashMap<String, MultiGetAggregatesNotificationContinuousQueryMonitor> multiQueryMonitors = new THashMap<String, MultiGetAggregatesNotificationContinuousQueryMonitor>();
	/** Aggregator of the stream nodes */
	protected final StreamNodesGrouper streamNodesGrouper;
	/** Aggregator of the context group monitors */
	protected final ContextGroupMonitorsGrouper contextGroupMonitorsGrouper;
	/** Aggregator of the multi query monitors */
	protected final MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper multiQueryMonitorsGrouper;
	
	/** Type of the latest processed event */
	protected volatile String latestEventType = "";
	
	/** System property to activate query monitoring */
	public static final String CONTINUOUS_QUERY_MONITORING_PROPERTY = "continuousQueryMonitoring";
	
	/** Default value for the time threshold above which an event processing is considered as slow */
	public static final long DEFAULT_SLOW_EVENT_THRESHOLD = 30000;

	/** Time threshold above which an event processing is considered as slow to log statistics about the processing */
	public volatile long slowEventProcessingThreshold = DEFAULT_SLOW_EVENT_THRESHOLD;
	
	/** Time threshold above which an event publishing is considered as slow to log statistics about the publishing */
	public volatile long slowEventPublishingThreshold = DEFAULT_SLOW_EVENT_THRESHOLD;

	static {
		final List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();

		_availableOperations.add(new SimpleCallOperationInfo("rebuild",
						"Rebuild the indexation structure."));

		_availableOperations
				.add(new OperationInfo(
						"reset",
						"Reset the engine and unregister all continuous queries.",
						new String[] { "schemaChanged" },
						new Class<?>[] { boolean.class }, null));

		_availableOperations
				.add(new SimpleCallOperationInfo(
						"killAllQueries",
						"Kills all continuous queries. The listeners are not notified and will be left in an inconsistent state"));
		
		_availableOperations.add(new SimpleCallOperationInfo("report", "Report all statistics of the query engine", String.class));
		_availableOperations.add(new OperationInfo(
				"setSlowEventProcessingThreshold",
				"Set the time threshold (in ms) over which an event processing is considered as slow to log statistics about this event", 
				new String[]{"threshold"}, new Class<?>[]{long.class}, String.class));

		_availableOperations.add(new OperationInfo(
				"setSlowEventPublishingThreshold",
				"Set the time threshold (in ms) over which an event publishing is considered as slow to log statistics about this event", 
				new String[]{"threshold"}, new Class<?>[]{long.class}, String.class));
		
		_availableOperations.add(new OperationInfo(
				"setMaxImpactSize",
				"Sets the maximum impact default size above which a full (range) impact  is returned",
				new String[] { "maxImpactSize" }, new Class<?>[] { Integer.class }, null));

		// The operation list is built once and exposed read-only, shared by all engine instances.
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	/**
	 * Constructor.
	 * 
	 * @param pivot
	 */
	public AAggregatesContinuousQueryEngine(IMultiVersionActivePivot pivot) {
		super();
		this.pivot = pivot;
		// Called from the constructor, so an override runs before the subclass's own fields are
		// initialized and must not read them.
		this.registry = createContinuousQueryRegistry(pivot);
		this.statistics = new AggregatesContinuousQueryEngineStatistics(
				"Statistics for continuous query engine " + getType());
		this.streamNodesGrouper = new StreamNodesGrouper(this);
		this.contextGroupMonitorsGrouper = new ContextGroupMonitorsGrouper(
				this);
		this.multiQueryMonitorsGrouper = new MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper(
				this);
		
		// Statistics are off unless the system property is set to "true", case-insensitive. They
		// can still be enabled later through the statistics object.
		if (Boolean.valueOf(System.getProperty(CONTINUOUS_QUERY_MONITORING_PROPERTY, "false"))) {
			this.statistics.enableAll();
		}
	}

	/**
	 * @param pivot
	 * @return continuous query registry for a multiversion pivot
	 */
	protected ContinuousQueryRegistry createContinuousQueryRegistry(IMultiVersionActivePivot pivot) {
		return new ContinuousQueryRegistry(pivot.getContext());
	}

	public int getNbOfEntries() {
		return registry.getNbOfEntries();
	}

	public int getNbOfContextGroups() {
		return registry.getNbOfContextGroups();
	}

	public int getNbOfContinuousGetAggregatesQueries() {
		return registry.getNbOfContinuousGetAggregatesQueries();
	}

	public int getNbOfMultiContinuousQueries() {
		registry.subscriptionsRWLock.readLock().lock();
		try {
			return multiQueries.size();
		} finally {
			registry.subscriptionsRWLock.readLock().unlock();
		}
	}

	public Map<String, MultiGetAggregatesNotificationContinuousQueryMonitor> getMultiQueryMonitors() {
		return multiQueryMonitors;
	}

	public int getNbOfStreams() {
		return registry.getNbOfStreams();
	}

	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(new IProperty[] {
				new Property("Nb of {location,measure} entries", "NbOfEntries"),
				new Property("Nb of streams", "NbOfStreams"),
				new Property("Nb of context groups", "NbOfContextGroups"),
				new Property("Nb of continuous GetAggregates Queries",
						"NbOfContinuousGetAggregatesQueries"),
				new Property("Nb of continuous Mdx Queries",
						"NbOfMultiContinuousQueries") });
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public AggregatesContinuousQueryEngineStatistics getStatistics() {
		return statistics;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		Map<String, IMonitoredComponent> children = new LinkedHashMap<String, IMonitoredComponent>();
		children.put("By stream", streamNodesGrouper);
		children.put("By GAQ", contextGroupMonitorsGrouper);
		children.put("By continuous mdx query", multiQueryMonitorsGrouper);
		return children;
	}

	@Override
	public void ensureStream(String streamKey) {
		// Creates the stream node only if none exists for the key.
		registry.getOrCreateStreamNode(streamKey, this);
	}

	@Override
	public void registerHandlersDependencies(
			Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersDependencies) {
		// Entries for a key that already exists replace the earlier set of handler infos instead
		// of merging with it.
		this.registry.handlersDependencies.putAll(handlersDependencies);
	}

	public ContinuousQueryRegistry getRegistry() {
		return registry;
	}

	public IMultiVersionActivePivot getPivot() {
		return pivot;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IRegisteredGetAggregatesContinuousQuery> getAllRegisteredQueries() {
		return registry.getAllRegisteredQueries();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		// The read lock gives a consistent view of both multi-query maps and the registry.
		Lock lock = registry.subscriptionsRWLock.readLock();
		lock.lock();
		try {
			return multiQueries.isEmpty() && memberMultiQueries.isEmpty()
					&& registry.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Map<String, IStream<?>> getStreams() {
		Lock lock = registry.subscriptionsRWLock.readLock();
		lock.lock();
		try {
			// Returns a new map built under the read lock, so later registrations do not change
			// it.
			Map<String, IStream<?>> streams = new HashMap<String, IStream<?>>();
			for (Map.Entry<String, StreamNode<?>> entry : registry.getStreams()
					.entrySet()) {
				streams.put(entry.getKey(), entry.getValue().getStream());
			}
			return streams;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void register(final IGetAggregatesContinuousQuery cQuery) {
		long startTime = System.nanoTime();
		try {
			registry.register(cQuery, pivot, this);
		} finally {
			if (statistics.isEnabled()) {
				statistics.endRegistrationTimingWithStartTime(startTime);
			}
		}
	}

	@Override
	public void unregister(IGetAggregatesContinuousQuery cQuery) {
		long startTime = System.nanoTime();
		try {
			registry.unregister(cQuery, pivot);
		} finally {
			if (statistics.isEnabled()) {
				statistics.endUnregistrationTimingWithStartTime(startTime);
			}
		}
	}

	public IMultiGetAggregatesNotificationContinuousQuery getMultiGetAggregatesContinuousQuery(
			IGetAggregatesContinuousQuery cQuery) {
		return this.queryToMultiQuery.get(cQuery);
	}

	/**
	 * Retrieve the monitor of a given context group.
	 * 
	 * @param contextGroupId
	 *            the context group id
	 * @return the monitor of the context group
	 */
	public ContextGroupMonitor getContextGroupMonitor(int contextGroupId) {
		return registry.getContextGroupMonitors().get(contextGroupId);
	}
	
	public TIntObjectMap<ContextGroupMonitor> getContextGroupMonitors() {
		return registry.getContextGroupMonitors();
	}

	@Override
	public void register(IMultiGetAggregatesNotificationContinuousQuery multiQuery) {
		registry.subscriptionsRWLock.writeLock().lock();
		try {
			final long start = System.nanoTime();
			// The name is the key. A name that is already registered ends registration with an
			// exception.
			final IMultiGetAggregatesNotificationContinuousQuery prevMultiQuery = multiQueries.get(multiQuery.getName());
			final List<IGetAggregatesContinuousQuery> listGAQs = multiQuery
					.getUnderlyingQuery().getChildrenGAQs();
			if (prevMultiQuery != null) {
				throw new QuartetRuntimeException(
						"Impossible to register a second multi query with an existing id: "
								+ multiQuery.getName());
			}
			multiQueries.put(multiQuery.getName(), multiQuery);

			MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor = new MultiGetAggregatesNotificationContinuousQueryMonitor(
					multiQuery, this);
			multiQueryMonitors.put(multiQuery.getName(), multiQueryMonitor);

			for (IGetAggregatesContinuousQuery cQuery : listGAQs) {
				// A GAQ may belong to only one multi query. A second owner is an error.
				IMultiGetAggregatesNotificationContinuousQuery previous = queryToMultiQuery.put(cQuery, multiQuery);
				if (previous != null) {
					throw new QuartetRuntimeException(
							"A query cannot belong to several multi queries:"
									+ cQuery.getName() + " belongs to "
									+ previous.getName() + " and "
									+ multiQuery.getName());
				}

				GetAggregatesContinuousQueryMonitor cGAQMonitor = registry
						.getContinuousGAQMonitor(cQuery.getName());
				// null might happen in rare cases where the GAQ has not
				// finished its registration in the listener which is
				// registered at the same time in most cases
				if (null != cGAQMonitor) {
					cGAQMonitor.setMultiQuery(multiQueryMonitor);
				}
			}
			
			if (multiQuery.getUnderlyingQuery().listenNewOrRemovedMembers()) {
				// The emptiness test happens before the put, so the transaction stream listener is
				// attached only once, by the first member-listening multi query.
				if (this.memberMultiQueries.isEmpty()) {
					ensureListenToTransactionStream();
				}
				this.memberMultiQueries.put(multiQuery.getName(), multiQuery);
			}
			
			MultiGetAggregatesNotificationContinuousQueryStatistics multiQueryStatistics = multiQueryMonitor.getStatistics();
			if (multiQueryStatistics.isEnabled()) {
				multiQueryStatistics.endRegistrationWithDuration(System.nanoTime() - start);
			}
		} finally {
			registry.subscriptionsRWLock.writeLock().unlock();
		}
	}

	@Override
	public void unregister(IMultiGetAggregatesNotificationContinuousQuery multiQuery) {
		registry.subscriptionsRWLock.writeLock().lock();
		try {
			String multiQueryName = multiQuery.getName();
			IMultiGetAggregatesNotificationContinuousQuery prevMultiQuery = multiQueries.get(multiQueryName);
			// Unregistering a name that is not registered does nothing. A second unregister of the
			// same query is harmless.
			if (prevMultiQuery == null) {
				return;
			}

			// Another query object with the same name must not remove the registered one.
			if (!multiQuery.equals(prevMultiQuery)) {
				throw new QuartetRuntimeException(
						"Impossible to unregister a query which does not match with the registered one: "
								+ multiQueryName);
			}
			multiQueries.remove(multiQueryName);

			final List<IGetAggregatesContinuousQuery> listGAQs = multiQuery
					.getUnderlyingQuery().getChildrenGAQs();
			for (IGetAggregatesContinuousQuery query : listGAQs) {
				queryToMultiQuery.remove(query);
			}
			
			// if needed, remove from the version listener
			this.memberMultiQueries.remove(multiQueryName);
			// The transaction multi listener is detached as soon as no member-listening multi
			// query remains, whether or not this query was one of them.
			if (this.memberMultiQueries.isEmpty()) {
				unregisterMultiListenerFromTransactionStream();
			}
			multiQueryMonitors.remove(multiQueryName);
		} finally {
			registry.subscriptionsRWLock.writeLock().unlock();
		}
	}
	
	/**
	 * Ensure that, if the event stream is a transaction one, we add a listener 
	 */
	protected void ensureListenToTransactionStream() {
		// The transaction stream is looked up under the "TRANSACTION" key. With no such stream
		// this is a no-op. Any stream registered under that key must be a TransactionStream, or
		// the cast fails.
		StreamNode<?> node = this.registry.getStreams().get("TRANSACTION");
		if (node != null) {
			((TransactionStream)node.getStream()).ensureMultiListener();
		}
	}
	
	protected void unregisterMultiListenerFromTransactionStream() {
		StreamNode<?> node = this.registry.getStreams().get("TRANSACTION");
		if (node != null) {
			((TransactionStream)node.getStream()).removeMultiListener();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IVersion rebuild(CancellableCountedCompleter<?> completer) {
		// Create

		CancellableCountedCompleter<Void> rebuildAction = new CancellableCountedCompleter<Void>(
				completer) {

			/**
			 * Serial
			 */
			private static final long serialVersionUID = 1L;

			protected void computeSafely() throws Throwable {

				rebuild();
			}

			protected void afterCompute(Throwable t) {

				tryComplete();
			}

		};

		// Execute
		completer.addToPendingCount(1);

		// Inside a fork-join pool the action is forked. Outside one, it is submitted to the common
		// pool. In both cases this method returns without waiting, and it always returns null.
		if (ForkJoinTask.inForkJoinPool())
			rebuildAction.fork();
		else
			QFSPools.commonPool().submit(rebuildAction);

		return null;
	}

	/**
	 * <p>
	 * Completely rebuild the continuous query indexation structure. The
	 * structure is cleared, then all registered queries are processed and
	 * registered again.
	 * </p>
	 * <p>
	 * This operation can be particularly heavy. This is device to be used if an
	 * inconsistency in the indexing structure is detected.
	 * </p>
	 * <p>
	 * <b>Note:</b> no update listener will be kept consistent during this
	 * operation.
	 * </p>
	 */
	public void rebuild() throws QuartetException {

		// The write lock is held across clearing and re-registering. register(multiQuery) takes
		// the same write lock again, so this relies on the lock being reentrant.
		registry.subscriptionsRWLock.writeLock().lock();
		try {
			// A copy is taken before clearing, because the loop below re-registers from it.
			// Iterating multiQueries itself would see an empty map and would also be modified by
			// register.
			Map<String, IMultiGetAggregatesNotificationContinuousQuery> copy = new HashMap<String, IMultiGetAggregatesNotificationContinuousQuery>(
					multiQueries);
			this.multiQueries.clear();
			this.memberMultiQueries.clear();
			this.queryToMultiQuery.clear();
			unregisterMultiListenerFromTransactionStream();
			this.multiQueryMonitors.clear();

			// Clear
			registry.rebuild(
					this.pivot.getMostRecentVersion().getHandlerRegistry(),
					this);

			// Register again all cQueries
			for (IMultiGetAggregatesNotificationContinuousQuery cQuery : copy
					.values()) {
				// Re-registration rebuilds queryToMultiQuery, the monitors and the member
				// listener, and it reattaches the transaction multi listener when needed.
				register(cQuery);
			}

		} finally {
			registry.subscriptionsRWLock.writeLock().unlock();
		}
	}

	public void reset(boolean schemaChanged) {
		// Listeners are collected under the lock but notified only after it is released. Every
		// query stopped here must end up in one of these maps, or its listeners are never told of
		// the reset.
		Map<IMultiGetAggregatesNotificationContinuousQuery, List<? extends IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>>>> multiListeners = new HashMap<>();
		Map<IGetAggregatesContinuousQuery, List<? extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>>> gaqListeners = new HashMap<>();

		final Lock writeLock = registry.subscriptionsRWLock.writeLock();
		writeLock.lock();
		try {
			List<? extends IMultiGetAggregatesNotificationContinuousQuery> multiQueries = new ArrayList<>(
					this.multiQueries.values());
			// Remove MDX queries without updating underlying GAQ
			for (IMultiGetAggregatesNotificationContinuousQuery multiQuery : multiQueries) {
				List<? extends IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>>> listeners = multiQuery
						.stopWithoutDeregistration();
				multiListeners.put(multiQuery, listeners);
			}

			List<ContinuousQueryRegistry.QueryRegistrationInfo> cQueries = new ArrayList<>(
					registry.continuousQueries.values());
			// Remove GAQs without updating underlying contexts
			for (ContinuousQueryRegistry.QueryRegistrationInfo registration : cQueries) {
				IGetAggregatesContinuousQuery cq = registration
						.getContinuousQuery();
				List<? extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>> listeners = cq
						.stopWithoutDeregistration();
				gaqListeners.put(cq, listeners);
			}

			// At this point all listeners are removed
			// without being notified of the destruction

			// Reset the Engine
			this.registry.reset(pivot.getMostRecentVersion()
					.getHandlerRegistry(), this);

			assert this.multiQueries.isEmpty();
			assert memberMultiQueries.isEmpty();
			assert queryToMultiQuery.isEmpty();
			assert multiQueryMonitors.isEmpty();

			LOGGER.log(Level.INFO, "Continuous queries have been reset");
		} catch (AgentException ex) {
			LOGGER.log(Level.WARNING, "Continuous queries could not be reset",
					ex);
			killAllQueries();
			throw new QuartetRuntimeException(ex);
		} finally {
			writeLock.unlock();

			// Unregister queries from the manager after the lock as this might
			// be slow. It is ok considering that queries are flagged as
			// "destroyed", this is thread safe.
			for (IContinuousQuery<?, ?> q : multiListeners.keySet()) {
				pivot.unregisterContinuousQuery(q.getName());
			}
			for (IContinuousQuery<?, ?> q : gaqListeners.keySet()) {
				pivot.unregisterContinuousQuery(q.getName());
			}

			// Can be executed in parallel after the lock
			NotifyResetAction resetAction = new NotifyResetAction(multiListeners, gaqListeners, schemaChanged);
			// invoke blocks until every child NotifyQueryResetAction has completed. So by the time
			// reset returns, all listeners have been told.
			resetAction.invoke();
		}
	}

	/**
	 * Parallel action used to notify continuous queries
	 * 
	 */
	protected class NotifyResetAction extends CountedCompleter<Void> {

		/**
		 * Serial
		 */
		private static final long serialVersionUID = 1L;

		/** MDX listeners to notify */
		protected final Map<IMultiGetAggregatesNotificationContinuousQuery, List<? extends IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>>>> multiListeners;
		/** GAQ listeners to notify */
		protected final Map<IGetAggregatesContinuousQuery, List<? extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>>> gaqListeners;
		/** True if the schema of the pivot changed */
		protected final boolean schemaChanged;

		/**
		 * Constructor.
		 * 
		 * @param multiListeners
		 *            MDX listeners to notify
		 * @param gaqListeners
		 *            GAQ listeners to notify
		 * @param schemaChanged
		 *            True if the schema of the pivot changed
		 */
		public NotifyResetAction(
				Map<IMultiGetAggregatesNotificationContinuousQuery, List<? extends IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>>>> multiListeners,
				Map<IGetAggregatesContinuousQuery, List<? extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>>> gaqListeners,
				boolean schemaChanged) {
			super();
			this.multiListeners = multiListeners;
			this.gaqListeners = gaqListeners;
			this.schemaChanged = schemaChanged;
		}

		@Override
		public void compute() {
			// Notify MDX queries
			notifyReset(multiListeners);

			// Notify GAQs
			notifyReset(gaqListeners);

			tryComplete();
		}

		/**
		 * @param listenersByQuery
		 */
		protected <R, U extends IContinuousQueryUpdate<R>> void notifyReset(
				Map<? extends IActivePivotContinuousQuery<R, U>, List<? extends IContinuousQueryListener<R, U>>> listenersByQuery) {

			IMultiVersionActivePivot pivot = AAggregatesContinuousQueryEngine.this.pivot;

			listenersByQuery.forEach((query, listeners) -> {
				// The pending count is raised before each fork, so this action cannot complete
				// before a child does. The tryComplete at the end of compute pays back the
				// action's own share.
				addToPendingCount(1);
				new NotifyQueryResetAction<R, U>(this, pivot, query, listeners,
						schemaChanged).fork();
			});
		}

	}

	/**
	 * Notify 1 query.
	 * 
	 *
	 * @param <R>
	 * @param <U>
	 */
	protected static class NotifyQueryResetAction<R, U extends IContinuousQueryUpdate<R>>
			extends ContextualCancellableCountedCompleter<Void> {

		/**
		 * Serial
		 */
		private static final long serialVersionUID = 550L;

		/** Pivot */
		protected final IMultiVersionActivePivot pivot;

		/** Query */
		protected final IActivePivotContinuousQuery<R, U> cQuery;

		/** Listeners to notify */
		protected final List<? extends IContinuousQueryListener<R, U>> listeners;

		/** True if the schema of the pivot changed */
		protected final boolean schemaChanged;

		public NotifyQueryResetAction(
				CountedCompleter<?> completer,
				IMultiVersionActivePivot pivot,
				IActivePivotContinuousQuery<R, U> cQuery,
				List<? extends IContinuousQueryListener<R, U>> listeners,
				boolean schemaChanged) {
			// The notification runs with the query's own context snapshot, so listeners see the
			// same context values the query was registered with.
			super(completer, pivot.getContext(), cQuery.getContextSnapshot());
			this.pivot = pivot;
			this.cQuery = cQuery;
			this.listeners = listeners;
			this.schemaChanged = schemaChanged;
		}

		protected void computeSafely() throws Throwable {
			for (IContinuousQueryListener<R, U> listener : listeners) {
				listener.reset(pivot, schemaChanged, cQuery);
			}
		}

		/**
		 * tryComplete also runs when a listener throws. One failing query therefore never leaves
		 * the parent waiting. Listeners after the failing one in the same list are not notified.
		 */
		protected void afterCompute(Throwable t) {

			tryComplete();
		}

	}

	public void killAllQueries() {

		registry.subscriptionsRWLock.writeLock().lock();

		try {
			// Reset all multiQueries
			for (IMultiGetAggregatesNotificationContinuousQuery multiQuery : multiQueries
					.values()) {
				// No need to unregister from APQM since reset is called
				multiQuery.removeAllListeners();
			}
			this.multiQueries.clear();
			this.memberMultiQueries.clear();
			this.queryToMultiQuery.clear();
			unregisterMultiListenerFromTransactionStream();
			this.multiQueryMonitors.clear();

			// Reset the Engine
			this.registry.reset(pivot.getMostRecentVersion()
					.getHandlerRegistry(), this);

			LOGGER.log(Level.INFO, "Continuous queries have been reset");
		} finally {
			registry.subscriptionsRWLock.writeLock().unlock();
		}
	}

	/**
	 * Handles an exception thrown during the events processing. The default
	 * behavior is to log the exception.
	 * 
	 * @param event
	 *            the event
	 * @param stream
	 *            the stream
	 * @param e
	 *            the exception
	 */
	protected <EventType> void onEventProcessingException(EventType event,
			IStream<EventType> stream, Exception e) {
		LOGGER.log(
				Level.SEVERE,
				"Event processing failed for event " + event + " on stream "
						+ stream.getType(), e);
	}

	/**
	 * Handles an exception thrown during the events publishing. The default
	 * behavior is to log the exception.
	 * 
	 * @param event
	 *            the event
	 * @param stream
	 *            the stream
	 * @param e
	 *            the exception
	 */
	protected <EventType> void onEventPublishingException(EventType event,
			IStream<EventType> stream, Exception e) {
		LOGGER.log(
				Level.SEVERE,
				"Event publishing failed for event " + event + " on stream "
						+ stream.getType(), e);
	}

	/**
	 * @param tasks
	 *            Tasks to invoke all
	 */
	private static void safeInvokeAll(Collection<? extends ForkJoinTask<?>> tasks) {
		// A null list, such as the right side when no multi query is involved, is skipped.
		if (null == tasks)
			return;

		if (ForkJoinTask.inForkJoinPool()) {
			ForkJoinTask.invokeAll(tasks);
		} else {
			// Outside a fork-join pool the tasks are wrapped in one action and run in the common
			// pool. invoke still blocks until all of them finish.
			QFSPools.commonPool().invoke(new InvokeAllAction(tasks));
		}
	}

	/**
	 * <p>
	 * Implementors can override this method to generate a unique event id in
	 * order to activate the component-specific logging (e.g. datastore
	 * transactions) or monitoring for a same entry in the log.
	 * </p>
	 * <p>
	 * Note that the event id shouldn't be unique (e.g. to use the epoch id to
	 * link the notifications to the original transaction on the datastore).
	 * </p>
	 * 
	 * <p>
	 * Default implementation uses a self incrementing counter.
	 * </p>
	 * 
	 * @param event
	 *            the event to generate an id for
	 * @return the new event id
	 */
	protected long generateEventId(Object event) {
		// The counter is static, so ids are unique across all engine instances. They start at 0.
		return eventIdGenerator.getAndIncrement();
	}

	/**
	 * <p>
	 * Implementations can override this method to customize the
	 * {@link IQueriesTimeLimit} to be used during the evaluation of the
	 * continuous queries for an update.
	 * </p>
	 * 
	 * <p>
	 * Usually, a strict timeout is a good idea for execution nodes (slave
	 * nodes/local) to avoid performance issues, a more lenient timeout, or even
	 * an absence of timeout, can be used on discovery servers/aggregators.
	 * </p>
	 * 
	 * @implNote Default implementation is to disable the timeout for a local
	 *           pivot, or to consider the given query limit in a distributed
	 *           configuration, assuming we are on a data execution node rather
	 *           than an aggregator.
	 * 
	 * @param currentLimit
	 *            the currently set time limit (can be <code>null</code>). See
	 *            {@link IActivePivotContext#get(com.selsaren.multiversion.IContextKey)}.
	 * @return the {@link IQueriesTimeLimit} to use to evaluate the continuous
	 *         queries
	 */
	protected IQueriesTimeLimit getContinuousQueriesTimeLimit(
			IQueriesTimeLimit currentLimit) {
		// Distributed pivots keep the caller's limit, which may be null. Local pivots always get a
		// disabled limit, where -1 means no timeout.
		if (this.pivot.isDistributed()) {
			return currentLimit;
		}

		return new QueriesTimeLimit(-1 /* disabled */);
	}

	/**
	 * Initializes the cube update as soon as it is received from the stream
	 * 
	 * @param event
	 *            the event
	 * @param stream
	 *            the stream
	 * @param pivotVersion
	 *            the new version of the pivot which has been produced by the
	 *            event
	 * @param heads
	 *            the latest known heads of the pivot
	 * @return <code>true</code> if the querying engine wants to handle the
	 *         event
	 */
	protected <EventType> boolean doOnEvent(IStream<EventType> stream,
			EventType event, IActivePivotVersion pivotVersion,
			Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {

		// Process the event
		EventHandlingAction<EventType> processAction = new EventHandlingAction<>(
				event, stream, pivotVersion, heads);

		// Perform the action in the current thread without making use of the
		// publisher
		processAction.perform();

		return true;
	}

	/**
	 * Utility method testing whether an event is resetting.
	 * 
	 * @param event
	 *            the event
	 * @return <code>true</code> if the event is an {@link IResettingEvent}
	 *         whose method {@link IResettingEvent#shouldReset()} returns true,
	 *         <code>false</code> otherwise.
	 */
	protected boolean isResetEvent(final Object event) {
		return (event instanceof IResettingEvent)
				&& ((IResettingEvent) event).shouldReset();
	}

	/**
	 * Searches for continuous query listeners that can be notified of a cube
	 * update.
	 * 
	 * @param pivotVersion
	 *            the cube version after update
	 * @param heads
	 *            the latest known heads of the pivot
	 * @param stream
	 *            the input stream the update has come from
	 * @param event
	 *            the event which caused the update
	 * @throws QueryException
	 *             if the cube version query throws an exception
	 * @return <code>null</code> if the stream is not handled by that engine. A
	 *         pair of notification futures otherwise, [ <i>default</i>,
	 *         <i>multi-query</i> ] where :
	 *         <ul>
	 *         <li><i>default</i> is the list of notification tasks for the
	 *         registered GAQs which are impacted</li>
	 *         <li><i>multi-query</i> is the list of notification tasks for the
	 *         registered MDX queries for which the GAQ impact list is not empty
	 *         or which requested to be notified of all new or removed
	 *         members.</li>
	 *         </ul>
	 */
	protected <EventType> IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> processEvent(
			final IActivePivotVersion pivotVersion,
			final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
			final IStream<EventType> stream, final EventType event)
			throws QueryException {

		long eventId = generateEventId(event);

		final StreamEventProcessingQuery<EventType> eventProcessingQuery = createStreamEventProcessingQuery(
				pivotVersion, stream, event, eventId);

		// Allow subclasses to customize how the time limit will be configured
		// for continuous queries.
		IActivePivotContext ctx = pivotVersion.getContext();
		// The context's time limit is swapped only for the execution of the processing query. The
		// previous value, which may be null, is kept so that the finally block can put it back
		// whatever the query does.
		IQueriesTimeLimit prevLimit = (IQueriesTimeLimit) ctx
				.get(IQueriesTimeLimit.class);
		ctx.set(IQueriesTimeLimit.class, getContinuousQueriesTimeLimit(prevLimit));

		List<NotificationTaskCreator<EventType>> creators = null;
		// The original limit is restored even if execute throws, so other queries run on this
		// context never see the continuous-query limit.
		try {
			creators = pivotVersion.execute(eventProcessingQuery);
		} finally {
			ctx.set(IQueriesTimeLimit.class, prevLimit);
		}

		// If empty, then no one is listening the stream so we bail out.
		// This event is off limits for us.
		final boolean potentialImpacts = creators != null && !creators.isEmpty();

		// The set of new tasks to do to update the continuous listeners.
		final List<ForkJoinTask<?>> notificationTasks = potentialImpacts ? new ArrayList<>(
				creators.size()) : null;
		// A null group list means there are no GAQ impacts and no multi query listening to member
		// changes. In that case the method returns null, which tells the caller that this engine
		// does not handle the event.
		final List<ForkJoinTask<?>> notificationGroupTasks = (this.memberMultiQueries
				.isEmpty() && !potentialImpacts) ? null : new ArrayList<>();
		if (null == notificationGroupTasks) {
			return null;
		}

		// The read lock guards queryToMultiQuery, multiQueries, memberMultiQueries and
		// multiQueryMonitors while tasks are built. The tasks are only created here. They run
		// later in publish, after the lock has been released.
		registry.subscriptionsRWLock.readLock().lock();
		try {
			// To keep track of queries with non empty results
			final Map<String, IMultiGetAggregatesNotificationContinuousQuery> impactedMultiQueries;
			boolean newOrRemovedMembers = false;

			// Also add notification tasks for multi queries
			if (potentialImpacts) {
				impactedMultiQueries = new HashMap<>();
				// Each creator gives the GAQ notification tasks and also marks the multi query
				// that owns its GAQ as impacted. Keying by name means a multi query appears once,
				// however many of its GAQs are impacted.
				for (NotificationTaskCreator<EventType> creator : creators) {
					notificationTasks.addAll(creator
							.createNotificationTasks());
					IMultiGetAggregatesNotificationContinuousQuery multiQuery = queryToMultiQuery
							.get(creator.registeredQuery.getContinuousQuery());
					if (null != multiQuery) {
						String multiQueryName = multiQuery.getName();
						impactedMultiQueries.put(multiQueryName, multiQuery);
						if (this.statistics.isEnabled()) {
							this.multiQueryMonitors.get(multiQueryName).onEventProcessingFinished(event, stream.getType());
						}
					}
				}
			} else {
				impactedMultiQueries = Collections.emptyMap();
			}

			// No owning multi query and no member listener: only GAQ tasks are returned, and the
			// right side of the pair stays null. safeInvokeAll skips null lists.
			if (impactedMultiQueries.isEmpty() && memberMultiQueries.isEmpty()) {
				return new Pair<>(notificationTasks, null);
			}
			
			final int[] hierarchiesWithNewMembers;
			final int[] hierarchiesWithRemovedMembers;
			// detect new/removed members
			if (!(event instanceof IActivePivotTransactionInfo)) {
				newOrRemovedMembers = false;
				hierarchiesWithNewMembers = null;
				hierarchiesWithRemovedMembers = null;
			} else {
				IActivePivotTransactionInfo transactionInfo = (IActivePivotTransactionInfo) event; 
				int[] l = transactionInfo.getHierarchiesWithNewMember();
				// A null or empty array is stored as null, so downstream code only has to test for
				// null. newOrRemovedMembers becomes true when either array is non-empty.
				if (null == l || l.length == 0) {
					hierarchiesWithNewMembers = null;
				} else {
					newOrRemovedMembers = true;
					hierarchiesWithNewMembers = l; 
				}
				l = transactionInfo.getHierarchiesWithRemovedMember();
				if (null == l || l.length == 0) {
					hierarchiesWithRemovedMembers = null;
				} else {
					newOrRemovedMembers = true;
					hierarchiesWithRemovedMembers = l;
				}
			}

			// Reached when member listeners exist but this event has neither GAQ impacts on a
			// multi query nor member changes.
			if (impactedMultiQueries.isEmpty() && !newOrRemovedMembers) {
				return new Pair<>(notificationTasks, null);
			}
			
			// At this point one of the two cases (since the previous if cannot have returned):
			// - at least one impacted multi query,
			// - no impacted multi queries but impacted members (if transaction stream)
			for (IMultiGetAggregatesNotificationContinuousQuery multiQuery : 
				(impactedMultiQueries.isEmpty()) ? memberMultiQueries.values() : multiQueries.values()) {
				final String name = multiQuery.getName();
				boolean impacted = impactedMultiQueries.containsKey(name);
				// A query gets a task if one of its GAQs was impacted, or if members changed and
				// it listens to new or removed members. The impacted flag goes into the composite
				// event, so the task can tell the two cases apart.
				if (impacted || (newOrRemovedMembers && multiQuery.getUnderlyingQuery().listenNewOrRemovedMembers())) {
					// Create one task building & notifying the result of each query
					final Pair<Boolean, EventType> compositeEvent = new Pair<>(
							impacted, event);
					NotificationGroupTaskCreator<Pair<Boolean, EventType>> notificationTaskCreator = 
							new NotificationGroupTaskCreator<Pair<Boolean, EventType>>(
									pivotVersion,
									eventProcessingQuery.getDatastoreVersion(),
									heads,
									multiQuery,
									multiQueryMonitors.get(name),
									multiQuery.getContextSnapshot(),
									hierarchiesWithNewMembers, hierarchiesWithRemovedMembers,
									compositeEvent, eventId);

					for (ForkJoinTask<Void> task : notificationTaskCreator
							.createNotificationTasks()) {
						notificationGroupTasks.add(task);
					}
				}
			}
		} finally {
			registry.subscriptionsRWLock.readLock().unlock();
		}

		return new Pair<>(notificationTasks, notificationGroupTasks);
	}

	/**
	 * @param pivotVersion
	 *            The datastore version to execute the processing query
	 * @param stream
	 *            The stream which received the event
	 * @param event
	 *            The event
	 * @param eventId
	 *            The event id
	 * @return The event processing query corresponding to the event
	 */
	protected <EventType> StreamEventProcessingQuery<EventType> createStreamEventProcessingQuery(
			final IActivePivotVersion pivotVersion,
			final IStream<EventType> stream, final EventType event,
			long eventId) {

		// The registry snapshot for this stream and event is taken against the given pivot
		// version.
		return new StreamEventProcessingQuery<EventType>(registry.snapshot(
				stream.getType(), event, pivotVersion), event, eventId);
	}

	public IStreamListener getMultiListener() {
		return multiListener;
	}

	public void acquireReadLockSubscriptions() {
		this.registry.subscriptionsRWLock.readLock().lock();
	}

	public void releaseReadLockSubscriptions() {
		this.registry.subscriptionsRWLock.readLock().unlock();
	}

	public boolean needListenerForTransaction() {
		return !this.memberMultiQueries.isEmpty();
	}

	/** Returns the monitor corresponding to the parent multi query or <code>null</code> if not part of a multi query. */
	public MultiGetAggregatesNotificationContinuousQueryMonitor getParentMultiQueryMonitor(IGetAggregatesContinuousQuery cQuery) {
		final IMultiGetAggregatesNotificationContinuousQuery multiQuery = queryToMultiQuery.get(cQuery);
		if (null == multiQuery) {
			return null;
		}
		return this.multiQueryMonitors.get(multiQuery.getName());
	}

	public MultiGetAggregatesNotificationContinuousQueryMonitor getMultiQueryMonitor(String multiQueryName) {
		return this.multiQueryMonitors.get(multiQueryName);
	}

	public int getNbOfMultiQueries() {
		return this.multiQueries.size();
	}
	
	/**
	 * Report complete statistics of the continuous query engine
	 * @return the report
	 */
	public String report() {
		final StringBuilder sb = new StringBuilder();
		
		TopKResultHolder topKStreams = this.streamNodesGrouper.getTopK(5);
		
		sb
			.append(String.format("%s: %s\n", "Query engine plugin key", this.getType())).append("\n")
			.append(String.format("%s: %s\n", "Type of the latest event", this.latestEventType))
			.append(String.format("%s: %s\n", "Events - Count since statistics enabled", this.statistics.getEventCount()))
		.append("-----------------------------------------------\n")
		.append("LATEST TIME:\n")
				.append(String.format("%s: %d ms\n", "Events - Total time - latest (ms)", this.statistics.getLatestEventDuration()))
				.append(String.format("%s: %d ms\n", "Events - Update computation - latest (ms)",
				this.statistics.getLatestUpdateComputationDuration()))
				.append(String.format("%s: %d ms\n", "Events - Update publication - latest (ms)",
				this.statistics.getLatestUpdateNotificationDuration()))
		.append("-----------------------------------------------\n")
		.append("AVG TIME:\n")
				.append(String.format("%s: %d ms\n", "Events - Total time - avg (ms)", this.statistics.getAvgEventDuration()))
				.append(String.format("%s: %d ms\n", "Events - Update computation - avg (ms)",
				this.statistics.getAvgUpdateComputationDuration()))
				.append(String.format("%s: %d ms\n", "Events - Update publication - avg (ms)",
				this.statistics.getAvgUpdateNotificationDuration()))
		.append("-----------------------------------------------\n")
		.append("MAX TIME:\n")
				.append(String.format("%s: %d ms\n", "Events - Total time - max (ms)", this.statistics.getMaxEventDuration()))
				.append(String.format("%s: %d ms\n", "Events - Update computation - max (ms)",
				this.statistics.getMaxUpdateComputationDuration()))
				.append(String.format("%s: %d ms\n", "Events - Update publication - max (ms)",
				this.statistics.getMaxUpdateNotificationDuration()))
		.append("-----------------------------------------------\n")
		.append("TOP K:\n")
			.append(topKStreams)
			.append(this.multiQueryMonitorsGrouper.getTopK(5, ProcessingStepTiming.EVENT));
		getTopKContinuousMdxQueriesOrderedByStream(sb, topKStreams, TimingAggregationType.LATEST);
		getTopKContinuousMdxQueriesOrderedByStream(sb, topKStreams, TimingAggregationType.AVG);
		List<String> mdxQueries = new ArrayList<>();
		this.multiQueryMonitorsGrouper.getQueriesInfo(mdxQueries);
		List<String> gaqs = new ArrayList<>();
		this.contextGroupMonitorsGrouper. getUnderlyingContinuousQueriesInfo(gaqs);
		sb
			.append("CONTINUOUS QUERIES INFO:\n")
			.append("Continuous MDX queries:\n")
			.append(ContinuousQueryMonitoringUtil.listToStringWithIndentation(mdxQueries, 1))
			.append("Continuous GAQs:\n")
			.append(ContinuousQueryMonitoringUtil.listToStringWithIndentation(gaqs, 1))
			;
		return sb.toString();
	}
	
	public void setMaxImpactSize(Integer maxImpactSize) {
		// The value is injected into the "STORED" continuous handler plugin and applies to
		// handlers created from it afterwards.
		ExtendedPluginInjector.inject(IAggregatesContinuousHandler.class, "STORED",
				maxImpactSize);
	}
	
	/**
	 * Set the new slow event processing threshold
	 * @param threshold the new threshold to set
	 * @return the operation result
	 */
	public String setSlowEventProcessingThreshold(long threshold) {
		this.slowEventProcessingThreshold = threshold;
		return "Successfully set threshold to " + threshold;
	}
	
	/**
	 * Set the new slow event publishing threshold
	 * @param threshold the new threshold to set
	 * @return the operation result
	 */
	public String setSlowEventPublishingThreshold(long threshold) {
		this.slowEventPublishingThreshold = threshold;
		return "Successfully set threshold to " + threshold;
	}
	
	/**
	 * Append last event statistics of the query engine
	 * @param sb the string builder to append statistics to
	 * @param slowEvent the slow event
	 * @param streamKey the stream where the slow event has been processed
	 */
	public void reportLastEventStatistics(StringBuilder sb, Object slowEvent, String streamKey) {
		sb
		.append(String.format("%s: %s\n", "Slow event", slowEvent.toString()))
		.append(String.format("%s: %s\n", "Query engine plugin key", this.getType()))
				.append(String.format("%s: %d ms\n", "Events - Total time - latest (ms)", this.statistics.getLatestEventDuration()))
				.append(String.format("%s: %d ms\n", "Events - Update computation - latest (ms)",
				this.statistics.getLatestUpdateComputationDuration()))
				.append(String.format("%s: %d ms\n", "Events - Update publication - latest (ms)",
				this.statistics.getLatestUpdateNotificationDuration()));
		StreamNode<?> streamNode = this.registry.getStreams().get(streamKey) ;
		// The stream key passed in must name a registered stream.
		assert (streamNode != null) ;
		sb.append("-----------------------------------------------\n");
		streamNode.reportLastEventStatistics(sb);
		for (MultiGetAggregatesNotificationContinuousQueryMonitor multiQuery : this.multiQueryMonitors.values()) {
			sb.append("-----------------------------------------------\n");
			multiQuery.reportLastEventStatistics(sb, streamKey);
		}
		
		List<String> mdxQueries = new ArrayList<>();
		this.multiQueryMonitorsGrouper.getQueriesInfo(mdxQueries);
		List<String> gaqs = new ArrayList<>();
		this.contextGroupMonitorsGrouper. getUnderlyingContinuousQueriesInfo(gaqs);
		sb
			.append("-----------------------------------------------\n")
			.append("Continuous MDX queries:\n")
			.append(ContinuousQueryMonitoringUtil.listToStringWithIndentation(mdxQueries, 1))
			.append("-----------------------------------------------\n")
			.append("Continuous GAQs:\n")
			.append(ContinuousQueryMonitoringUtil.listToStringWithIndentation(gaqs, 1))
			;
	}
	
	
	/**
	 * List event processing step timings for the continuous mdx queries for each stream for the top K streams 
	 * @param sb the string builder to append result to
	 * @param topKStreams the top K streams
	 */
	protected void getTopKContinuousMdxQueriesOrderedByStream(StringBuilder sb, TopKResultHolder topKStreams, TimingAggregationType aggregationType) {
		// With no top streams there is nothing to group by, and no section header is written.
		if (topKStreams.getNbResult()  == 0) {
			return ;
		}
		Map<String, StreamNode<?>> streams = this.registry.getStreams() ;
		// Only one group for the events
		THashMap<String, List<TimingWithIdentifier>> topStreams = 
				topKStreams.getByProcessingStep(aggregationType, ProcessingStepTiming.EVENT) ;
		// Timings for the EVENT step are grouped under the single "default" key.
		assert topStreams.size() == 1 ;
	
		sb.append(String.format("Top %d %s with the longest %s %s\n", 5, "continuous GAQs", aggregationType.toString(), "total event processing time ordered by their stream"));
		for (TimingWithIdentifier topStream : topStreams.get("default")) {
			String streamKey = ContinuousQueryMonitoringUtil.getPluginKey(topStream.getIdentifier());
			StreamNode<?> streamNode = streams.get(streamKey);
			sb.append(ContinuousQueryMonitoringUtil.indent(1))
			.append(String.format("%s: %s\n", "Stream", streamKey))
			.append(streamNode.getTopKContinuousGAQs(5, aggregationType, ProcessingStepTiming.EVENT)) ;
		}
		sb.append("-----------------------------------------------\n");
	}

	/**
	 * Resolves the branch an event belongs to.
	 * 
	 * @param event
	 *            the event
	 * @param epoch
	 *            the epoch of the event (can be <code>null</code>)
	 * @return the branch of the event, the master branch by default
	 */
	protected String getEventBranch(Object event, IEpoch epoch) {
		// Branch resolution order: the event's own pivot version first, then the epoch, then the
		// master branch.
		if (event instanceof IActivePivotVersionAware) {
			return ((IActivePivotVersionAware) event).getActivePivotVersion().getEpoch().getBranch();
		}
		if (epoch != null) {
			return epoch.getBranch();
		}
		return IEpoch.MASTER_BRANCH_NAME;
	}

	/**
	 * Resolves the heads of the pivot to use for an event.
	 * 
	 * @param event
	 *            the event
	 * @param epoch
	 *            the epoch of the event (can be <code>null</code>)
	 * @return the heads, or <code>null</code> for a shadow epoch
	 */
	protected Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getEventHeads(Object event, IEpoch epoch) {
		// A shadow epoch yields null heads. getEventPivotVersion then returns null for it.
		if (null != epoch && epoch.isShadow()) {
			return null;
		}
		if (event instanceof IActivePivotVersionAware) {
			return ((IActivePivotVersionAware) event).getHeads();
		}
		return pivot.getHeads();
	}

	/**
	 * Resolves the pivot version an event applies to.
	 * 
	 * @param event
	 *            the event
	 * @param epoch
	 *            the epoch of the event (can be <code>null</code>)
	 * @param heads
	 *            the heads of the pivot
	 * @return the pivot version, or <code>null</code> if it cannot be found
	 */
	protected IActivePivotVersion getEventPivotVersion(Object event, IEpoch epoch,
			Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		if (heads == null) {
			return null;
		}
		// A version-aware event carries its own version, which takes precedence over the heads.
		if (event instanceof IActivePivotVersionAware) {
			return ((IActivePivotVersionAware) event).getActivePivotVersion();
		}
		if (epoch != null) {
			IHeadInfo<? extends IActivePivotVersion> info = heads.get(epoch.getBranch());
			// An epoch whose branch has no head yields null rather than falling back to master.
			if (null == info) {
				return null;
			}
			return info.getVersion();
		}
		// With neither a version-aware event nor an epoch, the master head is used.
		return heads.get(IEpoch.MASTER_BRANCH_NAME).getVersion();
	}
	
	/** Inner class to launch an update */
	protected class EventHandlingAction<EventType> implements OrderedPublisher.IPublishAction {
		/** The event */
		protected final EventType event;
		/** The stream which produced the event */
		protected final IStream<EventType> stream;
		/** The latest version of the cube when the event has been emitted */
		protected final IActivePivotVersion pivotVersion;
		/** The latest known heads of the cube */
		protected final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;
		/** The continuous query impacts list */
		protected List<IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>>> result = null;
		/** Indicates if the statistics were enabled when the event has been processed */
		protected final boolean isStatisticsEnabled;
		
		/** Constructor */
		public EventHandlingAction(EventType event, IStream<EventType> stream, IActivePivotVersion pivotVersion,
				Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
			this.event = event;
			this.stream = stream;
			this.pivotVersion = pivotVersion;
			this.heads = heads;
			// The flag is captured once per event, so the begin and end statistics calls stay
			// paired even if statistics are toggled while the event is in flight.
			this.isStatisticsEnabled = AAggregatesContinuousQueryEngine.this.statistics.isEnabled();
		}
		
		/** Process then publish the event */
		public void perform() {
			process();
			publish();
		}
		
		@Override
		public void process() {
			final long startTime = System.nanoTime();
			if (isStatisticsEnabled) {
				AAggregatesContinuousQueryEngine.this.statistics.beginEvent();
			}
			try {
				// A processing failure is reported and leaves result null, so publish then does
				// nothing for this event.
				result = doProcess();
			} catch (Exception ex) {
				onEventProcessingException(event, stream, ex);
			} finally {
				// latestEventType is updated even when processing failed.
				AAggregatesContinuousQueryEngine.this.latestEventType = stream.getType();
				if (isStatisticsEnabled) {
						AAggregatesContinuousQueryEngine.this.statistics.endUpdateComputingTimingWithStartTime(startTime);
						AAggregatesContinuousQueryEngine.this.statistics.beginUpdateNotification();
						long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
						// A threshold of 0 or less turns off the slow-event report. Example: with
						// the default of 30000, an event taking 30000 ms or more is logged.
						if (slowEventProcessingThreshold > 0 && elapsedTime >= slowEventProcessingThreshold) {
							final StringBuilder sb = new StringBuilder();
							sb.append("Event has been processed for " + elapsedTime + "ms\n");
							AAggregatesContinuousQueryEngine.this.reportLastEventStatistics(sb, event, stream.getType());
							LOGGER.info(sb.toString());
						}
				}
			}
		}
		
		/** Process the event evaluate the potential impacts and create notification tasks
		 * @return the list of tasks
		 * @throws QueryException In case of query problem
		 */
		protected List<IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>>> doProcess() throws QueryException {			
			IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> tasks = processEvent(pivotVersion, heads, stream, event);
			return tasks != null ? 
					Collections.<IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>>>singletonList(tasks)
					:null;
		}

		/** Publish the results of the evaluation and the latest measures **/
		@Override
		public void publish() {
			// A null result means processing failed or the engine does not handle this stream.
			if (null == result) {
				return;
			}
			final long startTime = System.nanoTime();
			try {
				doPublish();
			} catch (Exception e) {
				onEventPublishingException(event, stream, e);
			} finally {
				if (isStatisticsEnabled) {
					AAggregatesContinuousQueryEngine.this.statistics.endUpdateNotification();
					final long epochId = this.pivotVersion.getEpochId();
					// mark the event as processed in the statistics
					AAggregatesContinuousQueryEngine.this.statistics.endEvent(epochId);

					// mark all related queries as having received notifications
					for (IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> pair : this.result) {
						List<ForkJoinTask<?>> notificationTasks = pair.getLeft();
						if (null != notificationTasks) {
							// Every left-side task is expected to be a GAQ notification task and
							// every right-side task a multi-query notification task, as built by
							// processEvent.
							for (ForkJoinTask<?> task : notificationTasks) {
								((NotificationTaskCreator.GetAggregatesContinuousQueryNotificationTask) task).getContinuousQueryMonitor()
										.onUpdatePublicationFinished(event, epochId);
							}
						}
						List<ForkJoinTask<?>> notificationGroupTasks = pair.getRight();
						if (null != notificationGroupTasks) {
							for (ForkJoinTask<?> task : notificationGroupTasks) {
								((NotificationGroupTaskCreator.MultiGetAggregatesNotificationContinuousQueryNotificationTask) task).getMultiQueryMonitor()
										.onUpdatePublicationFinished(event, this.stream.getType(), epochId);
							}
						}
					}
					long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
					// The slow-publishing report follows the same rule: a threshold of 0 or less
					// disables it, and the report is built only when INFO is loggable.
					if (slowEventPublishingThreshold > 0 && elapsedTime >= slowEventPublishingThreshold && LOGGER.isLoggable(Level.INFO)) {
						final StringBuilder sb = new StringBuilder();
						sb.append("Event has been published for " + elapsedTime + "ms\n");
						AAggregatesContinuousQueryEngine.this.reportLastEventStatistics(sb, event, stream.getType());
						LOGGER.info(sb.toString());
					}
				}
			}
		}
		
		/** Actually publish the results of the evaluation
		 * @throws Exception In case of problem at any stage
		 */
		protected void doPublish() throws Exception {
			for (IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> pair : this.result) {
				final List<ForkJoinTask<?>> notificationTasks = pair.getLeft();
				final List<ForkJoinTask<?>> notificationGroupTasks = pair.getRight();
				// GAQ notifications are run and completed before the multi-query notifications of
				// the same pair start. invokeAll waits for all tasks in a list.
				safeInvokeAll(notificationTasks);
				safeInvokeAll(notificationGroupTasks);
			}
		}
	}

	/**
	 * Aggregates retriever for a continuous query.
	 */
	public static class ContinuousAggregatesRetriever {

		/** The continuous pivot */
		protected final IMultiVersionActivePivot pivot;

		/** The underlying retriever */
		protected final IActivePivotAggregatesRetriever underlying;

		/** The original measures provider */
		protected final IMeasuresProvider measuresProvider;

		/**
		 * Create a new {@link ContinuousAggregatesRetriever}.
		 * 
		 * @param measuresProvider
		 *            a measures provider.
		 * @param session
		 *            the session on which the continuous query was executed.
		 * @param contextSnapshot
		 *            the data version on which the query ran
		 * @param event
		 *            The event linked to the notification (for tracability)
		 */
		public ContinuousAggregatesRetriever(IMeasuresProvider measuresProvider,
				IActivePivotSession session, IContextSnapshot contextSnapshot, Object event) {
			this(measuresProvider, session, session.getActivePivot()
					.createContinuousAggregatesRetriever(measuresProvider,
							contextSnapshot, event));
		}

		/**
		 * Create a new {@link ContinuousAggregatesRetriever} on a base
		 * underlying {@link IActivePivotAggregatesRetriever}.
		 * 
		 * @param measuresProvider
		 *            A measures provider
		 * @param session
		 *            the session on which the continuous query was executed.
		 * @param underlyingRetriever
		 *            A primordial retriever (maybe a shared one if this manager
		 *            is specific to a query )
		 */
		public ContinuousAggregatesRetriever(
				IMeasuresProvider measuresProvider,
				IActivePivotSession session,
				IActivePivotAggregatesRetriever underlyingRetriever) {
			this.pivot = session.getMultiVersionActivePivot();
			this.measuresProvider = measuresProvider;
			this.underlying = underlyingRetriever;
		}

		public void executeAllPlanned(
				CancellableCountedCompleter<?> parent) {
			underlying.executeAllPlanned(parent);
		}

		/**
		 * Get the results.
		 * 
		 * @param locations
		 *            the locations to retrieve.
		 * @param measures
		 *            the associated measures to retrieve (as unique names).
		 * 
		 * @return the retrieval results.
		 */
		public IInternalScopedAggregatesRetrievalResult getResults(
				Collection<ILocation> locations, Collection<String> measures) {
			// Locations and measures are expanded into retrieval descriptions collected in a set,
			// so duplicate descriptions are requested only once.
			final Set<IAggregatesRetrievalDescription> retrievals = new HashSet<IAggregatesRetrievalDescription>();
			AggregatesRetrievalDescription.toRetrievalsDescription(locations, measures, measuresProvider,
					retrievals);
			return underlying.getResults(retrievals);
		}

		/**
		 * @return the number of planned aggregates retrievals.
		 */
		public int countRetrievals() {
			return underlying.getNumPlannedRetrievals();
		}

		/**
		 * Prefetch aggregates of an {@link AggregatesEntry} for a specific
		 * {@link IImpact}.
		 * 
		 * @param parent
		 *            the parent task
		 * @param entry
		 *            the aggregates entry.
		 * @param impact
		 *            the impact for which to retrieve aggregates.
		 * @throws RetrievalException
		 *             if the aggregates cannot be retrieved with the entry
		 *             description.
		 */
		public void prefetch(
				CancellableCountedCompleter<?> parent,
				final AggregatesEntry entry, final IImpact impact)
				throws RetrievalException {
			// Only the entry's single measure is prefetched, over the impact's locations.
			underlying.prefetch(parent, impact.getImpact(), Collections.singleton(entry.getMeasure()));
		}

		/**
		 * Populate a given set of preallocated sub-continuous query listening
		 * information.
		 * 
		 * @param retrievals
		 *            the set to populate.
		 */
		public void getRetrievals(Collection<ILocation> locations,
				Collection<String> measures,
				final Set<IAggregatesRetrieval> retrievals) {
			this.underlying.getRetrievals(locations,
					AggregatesRetrievalDescription.getMeasureMembersByName(measures, measuresProvider), retrievals);
		}

		public IActivePivotAggregatesRetriever getUnderlying() {
			return underlying;
		}

	}

	/**
	 * Specific Continuous Retriever per query.
	 */
	public static class QuerySpecificContinuousAggregatesRetriever extends
			ContinuousAggregatesRetriever {

		protected final ContinuousAggregatesRetriever sharedMeasuresRetriever;

		/**
		 * Constructor.
		 * 
		 * @param registeredQuery
		 *            the registered query
		 * @param sharedMeasuresRetriever
		 *            the shared retriever to use.
		 * @param measuresProvider
		 *            the measures provider to use to adapt the result.
		 * @param session
		 *            the session on which the continuous query was executed.
		 * @param contextSnapshot
		 *            the data version on which the query ran
		 * @param event
		 *            The event linked to the notification (for traceability)
		 */
		public QuerySpecificContinuousAggregatesRetriever(
				final IRegisteredGetAggregatesContinuousQuery registeredQuery,
				final ContinuousAggregatesRetriever sharedMeasuresRetriever,
				final IMeasuresProvider measuresProvider,
				final IActivePivotSession session, IContextSnapshot contextSnapshot, Object event) {
			// The query-specific retriever is built on top of the shared retriever's underlying
			// one. Only the measures this query adds are retrieved separately.
			super(measuresProvider, session, session.getActivePivot()
					.createAdditionalMeasuresContinuousAggregatesRetriever(
							"Continuous aggregates retriever specific to query "
									+ registeredQuery.getContinuousQuery()
											.getName(),
							sharedMeasuresRetriever.underlying,
							measuresProvider, contextSnapshot, event));
			this.sharedMeasuresRetriever = sharedMeasuresRetriever;
		}
	}
}
