package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.multiversion.IVersionProcedure;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.impl.AdditionalMeasuresHelper;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.GetAggregatesContinuousQueryMonitor;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Registry of continuous queries: names map to registration info, filtered contexts map to
 * dictionary ids, and streams are kept by key. Register, unregister, rebuild and reset take the
 * write lock; snapshots and counters take the read lock.
 */
public class ContinuousQueryRegistry {

	@SuppressWarnings("hiding")
	private static final Logger LOGGER = MessagesQueries.getLogger(ContinuousQueryRegistry.class);

	/** The active pivot context. */
	protected final IActivePivotContext context;

	/**
	 * The map of handlers grouped by each measure.<br>
	 * This map is used because a registered continuous query might need to use several handlers in several streams.
	 * <p>
	 * Note: the map might be the same for each stream. Hence it can be optimised by implementing a class which can provide the stream key and the handlers
	 * instead of storing them in a map.
	 */
	protected final ConcurrentMap<String, Set<IAggregatesContinuousHandlerInfo>> handlersDependencies;

	/**
	 * The map of streams indexed by their keys as returned by the {@link IStream#getKey()} method.
	 * <p>
	 * This map contains all the streams used by the query engine. The custom streams can be set by the handler registry.
	 */
	protected final ConcurrentMap<String, StreamNode<?>> streams;


	// ==================================== Information about Aggregates and Vectors =============================

	/**
	 * The entries (aggregates) retrieved by each query.
	 */
	protected IWritableDictionary<AggregatesEntry> entries;

	/**
	 * The contexts of the aggregates entries.
	 * 
	 */
	protected final IWritableDictionary<IContextSnapshot> contextDictionary = new Dictionary<IContextSnapshot>();


	// ============================================= Information about Continuous Queries =============================================


	/**
	 * Map between {@link IGetAggregatesContinuousQuery continuous query name} and its {@link QueryRegistrationInfo registration info}.
	 * 
	 */
	protected final Map<String, QueryRegistrationInfo> continuousQueries = new HashMap<String, QueryRegistrationInfo>();

	/**
	 * Map between context group ids and their {@link ContextGroupMonitor monitor}.
	 * 
	 */
	protected final TIntObjectMap<ContextGroupMonitor> contextGroupMonitors = new TIntObjectHashMap<ContextGroupMonitor>();

	/**
	 * Concurrency lock used to manage the subscription process.
	 * <p>
	 * The register and unregister requests require writing lock.<br>
	 * The resolvers in the stream require the read lock.<br>
	 * In case of a stream node, the write lock can be used to perform other operations in the node such as a cleanup of a group of entries.
	 */
	protected final ReadWriteLock subscriptionsRWLock = new ReentrantReadWriteLock();


	/**
	 * handlersDependencies starts empty and is filled only by rebuild or resetStreamAndHandlers.
	 * Until then, registerToStreams finds no handler for any measure and only warns, unless the
	 * measure is an additional one.
	 */
	public ContinuousQueryRegistry(IActivePivotContext context) {
		this.handlersDependencies = new ConcurrentHashMap<String, Set<IAggregatesContinuousHandlerInfo>>();
		this.streams = new ConcurrentHashMap<String, StreamNode<?>>();
		this.entries = new Dictionary<AggregatesEntry>();
		this.context = context;
	}

	/**
	 * Returns the map of streams indexed by their key.
	 */
	public Map<String, StreamNode<?>> getStreams() {
		return streams;
	}

	/**
	 * Returns the stream node of a dependency listener.
	 * 
	 * The stream node is created if necessary.
	 * 
	 * @param streamKey the key of the stream as returned by the {@link IStream#getKey()} method.
	 */
	@SuppressWarnings("unchecked")
	public StreamNode<?> getOrCreateStreamNode(String streamKey, AAggregatesContinuousQueryEngine engine) {
		// This lookup takes no lock, so two threads can both find the node missing and both build
		// a stream; putIfAbsent keeps only one.
		StreamNode<?> streamNode = streams.get(streamKey);

		if (streamNode == null) {
			// instantiate the stream with the engine and pivot
			IFactoryValue<IStream> streamFactory = Registry.getExtendedPlugin(IStream.class).valueOf(streamKey);
			// The stream key doubles as the IStream plugin key in the Registry, so an unknown key
			// fails here.
			if (streamFactory == null) {
				throw new QuartetRuntimeException("The IStream plugin key '" + streamKey
						+ "' does not exist in the Registry.");
			}

			IStream<?> stream = streamFactory.create(engine, engine.getPivot());
			if (stream == null) {
				throw new QuartetRuntimeException("Impossible to create the stream '" + streamKey + "'.");
			}

			// create a new stream node
			streamNode = createStreamNode(engine, stream);
			StreamNode<?> oldNode = streams.putIfAbsent(streamKey, streamNode);

			// Another thread inserted first: its node is returned, and the stream built here is
			// dropped.
			if (oldNode != null) {
				return oldNode;
			}
		}

		return streamNode;
	}

	/**
	 * Can be overridden by subclasses in order to create customed implementation of {@link StreamNode}.
	 */
	protected StreamNode<?> createStreamNode(AAggregatesContinuousQueryEngine engine, IStream<?> stream) {
		return new StreamNode<>(this, engine, stream);
	}

	// ================================================ Register


	/**
	 * Adds a query and registers its dependencies.
	 * <P>
	 * This method handles the integration of the continuous query into a context group and a stream.<br>
	 * The continuous query is indexed by its id.
	 * 
	 * @param cQuery the continuous query to register.
	 * @param pivot the pivot on which the query must be evaluated.
	 * @param engine the query engine
	 */
	public void register(IGetAggregatesContinuousQuery cQuery, IMultiVersionActivePivot pivot,
			AAggregatesContinuousQueryEngine engine) {
		// start the registration
		this.subscriptionsRWLock.writeLock().lock();
		// Holding the write lock keeps snapshot() (read lock) from seeing a half-registered query.
		try {

			// Query names are the map key, so a second query with the same name is rejected rather
			// than overwriting the first.
			if (this.continuousQueries.containsKey(cQuery.getName())) {
				// there is already a query with this key
				throw new QuartetRuntimeException("Impossible to register a second query with an existing id: "
						+ cQuery.getName());
			}

			// create a temporary registration object
			IActivePivotVersion pivotVersion = pivot.getHead();

			// The registration is bound to the head version at this moment.
			RegisteredContinuousQuery registeredContinuousQuery = new RegisteredContinuousQuery(cQuery, pivotVersion);

			// gets the measures provider
			IMeasuresProvider measuresProvider = pivotVersion.getMeasuresProvider();
			IGetAggregatesQuery query = cQuery.getUnderlyingQuery();
			Collection<IMeasureMemberDescription> additionalMeasures = query.getAdditionalMeasures();

			// A per-query measures provider is created only when additional measures exist.
			// unregister later removes it from every version that still holds it.
			if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
				// gets or creates a new measures provider from additional measures definitions
				measuresProvider = pivotVersion.getOrCreateMeasuresProvider(registeredContinuousQuery);
			}

			// perform the registration and create the complete registration info
			int contextGroupId = this.computeContextGroupId(registeredContinuousQuery, pivotVersion, measuresProvider,
					engine);

			// This builds the per-query handler map, which includes the handlers for additional
			// measures.
			QueryRegistrationInfo completeRegistrationInfo = new QueryRegistrationInfo(registeredContinuousQuery,
					contextGroupId, pivot, pivotVersion, measuresProvider);

			this.continuousQueries.put(cQuery.getName(), completeRegistrationInfo);
			// The monitor always exists here, because computeContextGroupId creates it for every
			// new id.
			this.contextGroupMonitors.get(contextGroupId).registerContinuousGAQ(cQuery);

			// and update the streams
			this.registerToStreams(completeRegistrationInfo);
		} finally {
			// end the registration
			this.subscriptionsRWLock.writeLock().unlock();
		}
	}


	// ================================================ Unregister

	/**
	 * Removes a given continuous query and performs the subscriptions management.
	 * <p>
	 * The CQ id must be strongly checked in order to not remove an overriden registration.
	 */
	public void unregister(IGetAggregatesContinuousQuery cQuery, IMultiVersionActivePivot pivot) {
		// start the unregistration
		this.subscriptionsRWLock.writeLock().lock();
		// The lock is reentrant, so rebuild and reset can call this while already holding the
		// write lock.
		try {
			String queryName = cQuery.getName();
			QueryRegistrationInfo prevCQuery = this.continuousQueries.get(queryName);

			// An unknown name returns silently, so unregistering twice does no harm.
			if (prevCQuery == null) {
				// there is no registration for this key, discard this release
				return;
			} else if (!cQuery.equals(prevCQuery.getContinuousQuery())) {

				// this registration does not match with the previous one
				throw new QuartetRuntimeException(
						"Impossible to unregister a query which does not match with the registered one: "
								+ cQuery.getName());
			}
			this.continuousQueries.remove(queryName);

			// unregisters the continuous query from the streams
			this.unregisterFromStreams(prevCQuery);

			// unregister measures provider for this version and all previous
			pivot.getVersionHistory().forEachVersion(new IVersionProcedure<IActivePivotVersion>() {

				@Override
				public boolean execute(IActivePivotVersion version) {
					// when the result is false, previous versions are not visited.
					boolean wasRegistered = version.unregisterMeasuresProvider(prevCQuery.registeredContinuousQuery);
					// The walk stops at the first version that had no provider for this query, so
					// versions before the registration are not visited.
					return wasRegistered;

				}
			});

			// unregister the continuous GAQ from the monitor, clean up the monitor if necessary
			ContextGroupMonitor contextGroupMonitor = this.contextGroupMonitors.get(prevCQuery.contextGroupId);
			contextGroupMonitor.unregisterContinuousGAQ(queryName);
			// The context snapshot stays in contextDictionary, so a later registration with an
			// equal filtered context gets the same id back. Only rebuild and reset clear it.
			if ((contextGroupMonitor.getRegisteredStreams().size()) == 0) {
				this.contextGroupMonitors.remove(contextGroupMonitor.getContextGroupId());
			}
		} finally {
			// end the unregistration
			this.subscriptionsRWLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds the structure after a change of the dependencies definition.
	 * <p>
	 * This method removes and creates again all the streams and entries handlers while keeping the registered continuous queries. Aggregates are discarded for
	 * simplicity.
	 * 
	 * @param handlerRegistry The updated handler registry to use
	 * @param engine the query engine
	 */
	public void rebuild(IAggregatesContinuousHandlerRegistry handlerRegistry, AAggregatesContinuousQueryEngine engine) {
		// start the subscription management.
		this.subscriptionsRWLock.writeLock().lock();
		// The registrations are copied because unregister removes entries from continuousQueries
		// while the loop runs.
		try {
			// save the previous registered continuous queries to restore them after the rebuild
			Map<String, QueryRegistrationInfo> copy = new HashMap<String, QueryRegistrationInfo>(continuousQueries);

			// unregister all registered continuous queries to free resources	
			for (QueryRegistrationInfo registration : copy.values()) {
				// Streams are emptied of this query while the old entries dictionary and handlers
				// are still in place, because unregisterFromStreams reads them.
				this.unregister(registration.getContinuousQuery(), engine.pivot);
			}

			// replace the aggregates dictionary to make sure all aggregates will be evicted if somehow they are still in use
			this.entries = new Dictionary<AggregatesEntry>();

			// rebuild all the context groups to free in depth resources
			this.contextDictionary.clear();
			// These are cleared only after every query has left its context group, and before any
			// re-registration, so context ids start again from an empty dictionary.
			this.contextGroupMonitors.clear();

			this.handlersDependencies.clear();
			// The handlers must be replaced before re-registering, because each new
			// QueryRegistrationInfo reads handlersDependencies.
			this.handlersDependencies.putAll(handlerRegistry.getHandlersInfoDependencies());

			// reregister all the previously registered continuous queries
			for (QueryRegistrationInfo registration : copy.values()) {
				// Re-registration builds a fresh registration against the current head and
				// recomputes its context group id.
				this.register(registration.getContinuousQuery(), engine.pivot, engine);
			}
		} finally {
			this.subscriptionsRWLock.writeLock().unlock();
		}
	}

	/**
	 * Tests the emptiness of the structure.
	 * 
	 * @return whether or not the structure is empty
	 */
	public boolean isEmpty() {
		// Read lock: the emptiness check does not run concurrently with register or unregister.
		Lock lock = subscriptionsRWLock.readLock();
		lock.lock();
		try {
			return continuousQueries.isEmpty();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * <p>
	 * This method removes and creates again all the streams keeping the query engine and the handler registry. Therefore all the continuous queries registered,
	 * and their aggregates are discarded.
	 * 
	 * @param handlerRegistry The updated handler registry to use
	 */
	public void reset(IAggregatesContinuousHandlerRegistry handlerRegistry, AAggregatesContinuousQueryEngine engine) {
		// lock and execute
		Lock writeLock = this.subscriptionsRWLock.writeLock();
		writeLock.lock();
		try {

			// unregister the continuous queries and call their end callback
			List<QueryRegistrationInfo> copy = new ArrayList<>(continuousQueries.values());
			// The registrations are copied because unregister mutates continuousQueries during
			// iteration.
			for (QueryRegistrationInfo registration : copy) {
				this.unregister(registration.getContinuousQuery(), engine.pivot);
				// Listeners are removed only after the query has left the streams.
				registration.getContinuousQuery().removeAllListeners();
			}

			this.entries = new Dictionary<AggregatesEntry>();

			// clear all the context groups and the monitor
			this.contextDictionary.clear();
			this.contextGroupMonitors.clear();

			// This must run after the unregister loop: unregisterFromStreams looks nodes up in
			// streams, and this call clears that map.
			this.resetStreamAndHandlers(handlerRegistry, engine);

		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Clears the stream and handlers of this query engine. <br />
	 * Live continuous queries using this dependency should be unregistered beforehand.
	 * 
	 * @param handlerRegistry The updated handler registry to use
	 * @param engine the query engine
	 */
	protected void resetStreamAndHandlers(IAggregatesContinuousHandlerRegistry handlerRegistry,
			AAggregatesContinuousQueryEngine engine) {

		// Every stream referenced by a handler is created here, because registerToStreams fetches
		// nodes with a plain get and does not create them.
		this.handlersDependencies.clear();
		this.streams.clear();

		// update the handlers dependencies and creates the related streams
		Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersInfoDependencies =
				handlerRegistry.getHandlersInfoDependencies();

		handlersDependencies.putAll(handlersInfoDependencies);

		for (Set<IAggregatesContinuousHandlerInfo> infos : handlersInfoDependencies.values()) {
			// Null handler sets from the registry are skipped.
			if (infos != null) {
				for (IAggregatesContinuousHandlerInfo info : infos) {
					getOrCreateStreamNode(info.getStreamKey(), engine);
				}
			}
		}
	}


	// ========================================== Analytics -- Services


	/**
	 * Computes the id of the context group associated to the provided continuous query.
	 * <p>
	 * The context snapshot is transformed and simplified for the provided pivot version in order to match with the pivot context and save some space. <b>This step
	 * is costly and should be done only once.</b><br>
	 * The id is used at the registration time of a new continuous query but it is not sufficient to do the
	 * real registration in the right context group.<br>
	 * If there are instructions needed to prepare a context group, they should be performed in
	 * {@link #register(IGetAggregatesContinuousQuery, IMultiVersionActivePivot, AAggregatesContinuousQueryEngine)}.
	 * <p>
	 * This method should be only used internally (with the read or the write lock) unless the query engine has a single pivot and no enrichment in this pivot.
	 * 
	 * @param registeredQuery the query which has to be registered
	 * @param pivotVersion the pivot for which the context must be computed
	 * @param measuresProvider the measures provider used to filter the context
	 * @param engine the query engine
	 * @return the id of the context group associated with the query's context
	 */
	@SuppressWarnings("synthetic-access")
	protected int computeContextGroupId(IRegisteredGetAggregatesContinuousQuery registeredQuery,
			IActivePivotVersion pivotVersion,
			IMeasuresProvider measuresProvider,
			AAggregatesContinuousQueryEngine engine) {
		// Must run under the subscription lock: contextDictionary and contextGroupMonitors are not
		// guarded otherwise.
		IGetAggregatesContinuousQuery cQuery = registeredQuery.getContinuousQuery();
		// get the context snapshot if exists or create a new one
		IContextSnapshot contextSnapshot = cQuery.getContextSnapshot();

		// filter context with the measures selection
		Collection<String> measureNames = cQuery.getUnderlyingQuery().getMeasureSelections();
		// An empty measure selection is filtered as if it asked for "contributors.COUNT", so the
		// filtered context is never computed over zero measures.
		if (measureNames.isEmpty()) {
			measureNames = Collections.singleton("contributors.COUNT");
		}
		IContextSnapshot filteredContextSnapshot =
				pivotVersion.getContext().computeMeasureFilteredContext(measureNames, measuresProvider, contextSnapshot);


		assert filteredContextSnapshot.get(IBranch.class) != null : "Context should contain IBranch in query "
				+ registeredQuery.toString();

		// insert the snapshot in the index
		int id = this.contextDictionary.map(filteredContextSnapshot);

		// initialize Profiler
		ContextGroupMonitor contextGroupMonitor = contextGroupMonitors.get(id);
		// One monitor per id. It keeps the unfiltered snapshot of the first query that created the
		// group.
		if (null == contextGroupMonitor) {
			contextGroupMonitor = new ContextGroupMonitor(engine, id, contextSnapshot);
			contextGroupMonitors.put(id, contextGroupMonitor);
		}

		return id;
	}

	/**
	 * Registers the streams and updates the resolver.
	 * 
	 * <p>
	 * This method must be called by a thread holding the subscription lock with WRITE permission.
	 * <p>
	 * 
	 * A continuous query which has no location and have no dependencies is still registered in case a stream needs the notification for another purpose than a query
	 * execution.
	 * 
	 * @param registeredInfo the completed registration information
	 */
	private void registerToStreams(QueryRegistrationInfo registeredInfo) {
		// collect the query data
		IGetAggregatesQuery query = registeredInfo.getContinuousQuery().getUnderlyingQuery();
		Collection<ILocation> locations = query.getLocations();
		Collection<String> measures = query.getMeasureSelections();

		//gets subcube access restriction
		ISubCubeProperties subCubeProperties =
				(ISubCubeProperties) registeredInfo.getContinuousQuery().getContextSnapshot()
						.get(ISubCubeProperties.class);

		// This can be a private copy holding extra entries for additional measures, or the shared
		// handlersDependencies map.
		Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersInfo = registeredInfo.handlers;

		Set<String> additionalMeasureNames = AdditionalMeasuresHelper.getAdditionalMeasureNames(query);

		// start by adding Measure Handlers
		for (String measure : measures) {

			// is the measure supported by this query?
			if (measure == null) {
				// Null measure names are skipped.
				continue;
			}

			// Is a measure handler needed or is it an additional measure ?
			boolean isAdditionalMeasure = (additionalMeasureNames != null) && additionalMeasureNames.contains(measure);
			// A measure needs both a handler dependency and a subcube grant. A null
			// ISubCubeProperties grants every measure, and additional measures skip this check.
			boolean isGrantedMeasure =
					this.handlersDependencies.containsKey(measure)
							&& (subCubeProperties == null || subCubeProperties.isMeasureGranted(measure));

			// Do we need to send a notification for this measure?
			if (isAdditionalMeasure || isGrantedMeasure) {

				Set<IAggregatesContinuousHandlerInfo> handlers = handlersInfo.get(measure);

				// for each stream linked to this handler
				for (IAggregatesContinuousHandlerInfo handlerInfo : handlers) {
					// get the information about the stream/handler
					StreamNode<?> streamNode = this.streams.get(handlerInfo.getStreamKey());

					// create the entries needed for this stream
					TObjectIntHashMap<ILocation> locationEntriesIdx = new TObjectIntHashMap<ILocation>();


					for (ILocation location : locations) {
						if (location != null) {
							// create the entry
							AggregatesEntry entry;
							// Additional-measure entries carry the registered query, so they are
							// never shared with other queries. Plain entries with an equal
							// location and measure map to one id shared by every query that uses
							// them.
							if (isAdditionalMeasure) {
								entry =
										new AggregatesEntry(location, measure,
												registeredInfo.registeredContinuousQuery);
							} else {
								entry = new AggregatesEntry(location, measure);
							}

							// get the id of the entry
							int idx = this.entries.map(entry);
							locationEntriesIdx.put(location, idx);
						}
					}

					// add the entries to the stream node
					streamNode.register(registeredInfo.registeredContinuousQuery, registeredInfo.contextGroupId,
							handlerInfo,
							locationEntriesIdx);
				}
			} else {
				// the user queries a measure which is not granted and is not handled by the dependencies resolvers
				LOGGER.warning(MessageUtil.formMessage("activepivot-queries", "NON_GRANTED_MEASURE", registeredInfo
						.getContinuousQuery(), measure));
			}
		}

	}

	/**
	 * Unregisters the stream from the query engine.
	 * 
	 * <p>
	 * This method must be called by a thread holding the subscription lock with WRITE permission.
	 * <p>
	 * 
	 * A continuous query which has no location is not unregistered from the streams.
	 * 
	 * @param registeredInfo the registration information of the query which is being unsubscribed
	 */
	private void unregisterFromStreams(QueryRegistrationInfo registeredInfo) {
		// create the list of streams which must be notified
		IGetAggregatesQuery query = registeredInfo.getContinuousQuery().getUnderlyingQuery();
		Collection<String> measures = query.getMeasureSelections();

		//stream key related to an additional measure must not be checked
		Set<String> additionalMeasures = AdditionalMeasuresHelper.getAdditionalMeasureNames(query);

		// gets subcube access restriction
		ISubCubeProperties subCubeProperties =
				(ISubCubeProperties) registeredInfo.getContinuousQuery().getContextSnapshot()
						.get(ISubCubeProperties.class);

		// we don't need to unregister if there is no location
		Collection<ILocation> locations = query.getLocations();
		// A null collection counts as zero locations.
		int numLocations = locations != null ? locations.size() : 0;

		// Zero locations, or exactly one null location, means nothing is released. A collection
		// like [loc, null] still goes on.
		if (numLocations == 0 || (numLocations == 1 && locations.contains(null))) {
			// nothing to unregister
			return;
		}

		// when we remove a query, it can have several locations. Each entry has already been inserted directly with a location during registration
		// in fact we assume that a measure update with a null location would not provide information about the handler which should be updated

		Map<String, Set<IAggregatesContinuousHandlerInfo>> stream2HandlersRestriction =
				new HashMap<String, Set<IAggregatesContinuousHandlerInfo>>();

		// create the restriction list on handlers
		for (String measure : measures) {

			if (measure == null) {
				continue;
			}

			boolean isAdditionalMeasure = additionalMeasures != null && additionalMeasures.contains(measure);
			// Same test as registration, so the same handlers are collected as were registered.
			boolean isGrantedMeasure =
					this.handlersDependencies.containsKey(measure)
							&& (subCubeProperties == null || subCubeProperties.isMeasureGranted(measure));

			// do we need to remove handlers for this measure?
			if (isAdditionalMeasure || isGrantedMeasure) {
				// get the restriction by handlers for the given measure
				Set<IAggregatesContinuousHandlerInfo> handlers = registeredInfo.handlers.get(measure);

				// No handler set for this measure means nothing to release.
				if (handlers != null) {
					// add the handlers to the restriction list
					this.addHandlersToRestriction(stream2HandlersRestriction, handlers);
				}
			}
		}

		// notify the streams that the query does not require entries anymore
		for (Map.Entry<String, Set<IAggregatesContinuousHandlerInfo>> entry : stream2HandlersRestriction.entrySet()) {
			StreamNode<?> streamNode = this.streams.get(entry.getKey());
			streamNode.unregister(registeredInfo.registeredContinuousQuery, registeredInfo.contextGroupId,
					entry.getValue());
		}
	}

	/**
	 * Associates each stream with a set of handlers restriction.<br />
	 * At the end of the operation, the map contains an entry for each stream notified by the provided handler infos.
	 * 
	 * @param stream2HandlersRestriction
	 *            The map to enrich
	 * @param handlers
	 *            The set of handlers used to enrich the restrictions
	 */
	protected void addHandlersToRestriction(Map<String, Set<IAggregatesContinuousHandlerInfo>> stream2HandlersRestriction,
			Set<IAggregatesContinuousHandlerInfo> handlers) {

		// for each handler
		for (IAggregatesContinuousHandlerInfo handler : handlers) {
			// link the handler to its stream in the restriction list
			Set<IAggregatesContinuousHandlerInfo> handlersRestriction =
					stream2HandlersRestriction.get(handler.getStreamKey());

			// The set is created the first time a stream key is seen. Example: h1 and h2 on stream
			// A and h3 on stream B give {A={h1,h2}, B={h3}}.
			if (handlersRestriction == null) {
				handlersRestriction = new HashSet<>();
				stream2HandlersRestriction.put(handler.getStreamKey(), handlersRestriction);
			}

			handlersRestriction.add(handler);
		}
	}


	// ============================= Engine -- Services

	/**
	 * Generates the snapshot associated with this query engine for a given stream and its related event.
	 * 
	 * The {@link #entries} must not be modified while the snapshot is used because the query entry ids must remain valid from a snapshot to another for a stream
	 * node not to be broken.
	 * 
	 * @param <EventType> a generic parameter to be returned by this method and then passed to the resolver
	 * @param streamKey the key of the stream as returned by the {@link IStream#getKey()} method for which the snapshot is requested
	 * @param event the event related to the stream
	 * @param pivotVersion the pivot for which the snapshot is needed
	 * 
	 * @return the {@link Snapshot} of the query engine
	 */
	@SuppressWarnings("unchecked")
	public <EventType> StreamNode<EventType>.Snapshot snapshot(
			String streamKey,
			EventType event,
			IActivePivotVersion pivotVersion) {
		// we need the read lock in order to avoid some calls of register / unregister before closing the stream merger
		this.subscriptionsRWLock.readLock().lock();
		// The read lock is held only while the snapshot is built; register and unregister wait for
		// it.
		try {

			// Unchecked cast: the caller's EventType must match the type of the stream stored
			// under this key.
			StreamNode<EventType> stream = (StreamNode<EventType>) this.streams.get(streamKey);
			if (stream == null) {
				throw new QuartetRuntimeException("No stream is registered for stream key " + streamKey);
			}

			// directly try to generate the snapshot
			return stream.snapshot(pivotVersion, event, this.entries);
		} finally {
			// release the read lock
			this.subscriptionsRWLock.readLock().unlock();
		}
	}

	/**
	 * Returns the {@link IContextSnapshot context} set in the query engine for the specified id.
	 * 
	 * @param contextGroupId the context id to look for
	 * @return the related context snapshot.
	 */
	public IContextSnapshot getContext(int contextGroupId) {
		// No lock is taken. An id stays readable until rebuild or reset clears the dictionary.
		return this.contextDictionary.read(contextGroupId);
	}

	// ======================================= Getters/Measures


	/**
	 * Returns the number of entries registered in the provided query engine.
	 * 
	 * @return the estimated number of entries
	 */
	public int getNbOfEntries() {
		this.subscriptionsRWLock.readLock().lock();
		try {

			return this.entries.size();
		} finally {
			this.subscriptionsRWLock.readLock().unlock();
		}
	}

	/**
	 * Returns the number of context groups registered in the provided query engine.
	 * <p>
	 * This value can be set to the initial capacity of this engine when rebuilding it in order to minimize the number of hash-table operations of the contexts
	 * dictionary.
	 * 
	 * @return the estimated number of context groups
	 */
	public int getNbOfContextGroups() {
		this.subscriptionsRWLock.readLock().lock();
		try {

			return this.contextDictionary.size();
		} finally {
			this.subscriptionsRWLock.readLock().unlock();
		}
	}

	/**
	 * Return the number of continuous get aggregates query currently registered.
	 * <p>
	 * This value can be set to the initial capacity of this engine when rebuilding it in order to minimize the number of hash-table operations on the continuous
	 * queries map.
	 * 
	 * @return The number of continuous query
	 */
	public int getNbOfContinuousGetAggregatesQueries() {
		this.subscriptionsRWLock.readLock().lock();
		try {

			return this.continuousQueries.size();
		} finally {
			this.subscriptionsRWLock.readLock().unlock();
		}
	}

	/**
	 * Returns the number of streams registered in the provided query engine.
	 * <p>
	 * This value can be set to the initial capacity of this engine when rebuilding it in order to minimize the number of hash-table operations on the streams
	 * map.
	 * 
	 * @return the estimated number of streams
	 */
	public int getNbOfStreams() {
		// we don't need the subscriptionRWLock

		return this.streams.size();
	}

	/**
	 * Returns the dictionary of aggregates entries.
	 * <p>
	 * This object can be compared with the one from another engine to determine which CQ can be reused in the context of a rebuild.
	 */
	public IDictionary<AggregatesEntry> getAggregatesEntries() {
		this.subscriptionsRWLock.readLock().lock();
		try {

			// Returns the live dictionary. Only reading the field is locked; rebuild and reset
			// swap in a new dictionary, and a caller keeps the old one.
			return this.entries;
		} finally {
			this.subscriptionsRWLock.readLock().unlock();
		}
	}

	public TIntObjectMap<ContextGroupMonitor> getContextGroupMonitors() {
		this.subscriptionsRWLock.readLock().lock();
		try {
			// Returns the live map, not a copy, so any access after the lock is released is
			// unguarded.
			return this.contextGroupMonitors;
		} finally {
			this.subscriptionsRWLock.readLock().unlock();
		}
	}

	public Collection<IRegisteredGetAggregatesContinuousQuery> getAllRegisteredQueries() {
		this.subscriptionsRWLock.readLock().lock();
		try {
			// The list is built under the read lock, so the caller gets a stable copy.
			ArrayList<IRegisteredGetAggregatesContinuousQuery> result =
					new ArrayList<IRegisteredGetAggregatesContinuousQuery>(continuousQueries.size());
			for (QueryRegistrationInfo reg : this.continuousQueries.values()) {
				result.add(reg.registeredContinuousQuery);
			}
			return result;
		} finally {
			this.subscriptionsRWLock.readLock().unlock();
		}

	}

	/**
	 * Returns the monitor of a particular Continuous Query.
	 * 
	 * @param cQueryName the name of the continuous query
	 * 
	 * @return the monitor related to the provided Continuous Query, if the query and its monitor exist. Null if the registration or the monitor is not
	 *         found.
	 */
	public GetAggregatesContinuousQueryMonitor getContinuousGAQMonitor(String cQueryName) {
		// Reads both maps without the subscription lock.
		QueryRegistrationInfo registeredCQuery = this.continuousQueries.get(cQueryName);

		if (null != registeredCQuery) {
			ContextGroupMonitor contextGroupMonitor = contextGroupMonitors.get(registeredCQuery.contextGroupId);
			if (null != contextGroupMonitor) {
				return contextGroupMonitor.getContinuousGAQMonitor(cQueryName);
			}
		}

		return null;

	}

	// =========================================== Types


	/**
	 * Holds the complete registration information for a continuous query.
	 */
	public final class QueryRegistrationInfo {

		/** the registered continuous query*/
		protected final IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery;

		/**	the context group id*/
		protected final int contextGroupId;

		/** the handlers dependencies for the query */
		protected final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlers;

		/**
		 * Constructor.
		 * 
		 * @param registeredContinuousQuery the registered Continuous Query
		 * @param contextGroupId the context group id
		 * @param pivot the multiversion pivot
		 * @param pivotVersion the pivot version
		 * @param measuresProvider the measures provider
		 */
		public QueryRegistrationInfo(IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery,
				int contextGroupId, IMultiVersionActivePivot pivot, IActivePivotVersion pivotVersion,
				IMeasuresProvider measuresProvider) {
			// Built under the write lock during register.
			this.registeredContinuousQuery = registeredContinuousQuery;
			this.contextGroupId = contextGroupId;

			//adds additional handlers for additional measures
			IGetAggregatesContinuousQuery cQuery = registeredContinuousQuery.getContinuousQuery();
			Collection<IMeasureMemberDescription> additionalMeasures =
					cQuery.getUnderlyingQuery().getAdditionalMeasures();

			if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
				// With additional measures, the shared dependencies are copied so this query's
				// extra handlers stay private to it.
				this.handlers = new HashMap<String, Set<IAggregatesContinuousHandlerInfo>>(handlersDependencies);
				Map<String, Set<IAggregatesContinuousHandlerInfo>> additionalHandlers =
						pivotVersion.getHandlerRegistry().initAdditionalHandlers(measuresProvider,
								pivot.getAggregatesContinuousQueryEngine());
				// An additional handler set replaces any shared set with the same measure name in
				// this copy.
				this.handlers.putAll(additionalHandlers);
			} else {
				// Without additional measures, the live shared map is kept, so later clear and
				// putAll calls from rebuild and reset show through here.
				this.handlers = handlersDependencies;
			}
		}

		public IGetAggregatesContinuousQuery getContinuousQuery() {
			return registeredContinuousQuery.getContinuousQuery();
		}

	}
}
