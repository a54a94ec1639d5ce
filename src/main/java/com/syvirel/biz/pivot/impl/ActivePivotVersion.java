package com.syvirel.biz.pivot.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.concurrent.impl.FutureValue;
import com.selsaren.fwk.query.IAsyncAttachedQuery;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.ILocationConverter;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.dimension.impl.SubCubeAxisDimension;
import com.syvirel.biz.pivot.cube.hierarchy.dimension.impl.SubCubeMeasureDimension;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AdditionalMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.QueryCancellationException;
import com.syvirel.biz.pivot.query.QueryInterruptionException;
import com.syvirel.biz.pivot.query.QueryTimeoutException;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesContinuousHandlerRegistry;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link IActivePivotVersion}
 */
public class ActivePivotVersion
		extends ABasedVersion<ActivePivotVersion, ActivePivotBase, IActivePivotTransaction>
		implements IActivePivotVersion, ISquashableVersion<ActivePivotVersion>, IDiscardableVersion {

	/** Logger */
	protected static final Logger LOGGER = MessagesQueries.getLogger(ActivePivotVersion.class);

	/** Actual list of the pivot's dimensions */
	protected final List<ISubCubeDimension<? extends IHierarchy>> subCubeDimensions;
	/** Measures provider */
	protected final IMeasuresProvider measuresProvider;
	/** Measures providers for the registered queries with additional measures. */
	protected final ConcurrentMap<IRegisteredGetAggregatesContinuousQuery, IMeasuresProvider> registeredMeasuresProviders = new ConcurrentHashMap<>();
	/** Cube version **/
	protected final ISquashableCubeVersion cube;
	/** The session containing this version */
	protected final ActivePivotSession session;
	/** Handler registry */
	protected final IAggregatesContinuousHandlerRegistry handlerRegistry;
	/** Aggregate cache */
	protected IAggregatesCache<ICachedAggregates> aggregatesCache;

	/**
	 * List of the pending notification actions of this version. Set to null once all of them have completed.
	 */
	protected List<ForkJoinTask<?>> notificationActions;

	/** Hierarchies list */
	protected List<? extends IHierarchy> subCubeHierarchies;


	protected volatile IDatastoreVersion datastoreVersion;

	/** Converter between epoch locations and physical locations */
	protected final ILocationConverter locationConverter;

	/**
	 * Whether this version has been marked as discarded or not.
	 */
	protected volatile boolean isDiscarded = false;

	/**
	 * Constructor.
	 * <p>
	 * Will create a new ActivePivotVersion based on the most recent cube version available in the pivot.
	 *
	 * @param epoch The current epoch
	 * @param mvPivot The multiversion pivot owning this version
	 */
	public ActivePivotVersion(IEpoch epoch, MultiVersionActivePivot mvPivot) {
		this(epoch, mvPivot, mvPivot.getBase().cube.getMostRecentVersion());
	}

	/**
	 * Constructor.
	 *
	 * @param epoch The current epoch
	 * @param mvPivot The multiversion pivot owning this version
	 * @param cube A cube version to use
	 */
	public ActivePivotVersion(IEpoch epoch, MultiVersionActivePivot mvPivot, ISquashableCubeVersion cube) {
		super(epoch, mvPivot.getBase());

		// The cube version must belong to the same epoch as this version. A mismatch fails before
		// any other state is built.
		if (epoch.getId() != cube.getEpochId()) {
			throw new IllegalStateException(
					"Pivot epoch=" + epoch.getId() + ", cube epoch=" + cube.getEpochId());
		}

		this.cube = cube;

		// Dimensions must exist before hierarchies are extracted. Hierarchies feed
		// doCreateAggregatesCache through getHierarchies.
		this.subCubeDimensions = createSubcubeDimensions();
		this.subCubeHierarchies = Collections
				.unmodifiableList(HierarchiesUtil.extractHierarchies(subCubeDimensions));

		this.session = buildSession(mvPivot);

		notificationActions = new CopyOnWriteArrayList<>();

		try {
			// measuresProvider must be assigned before the registered-query providers are built,
			// because createMeasuresProvider wraps it as their parent.
			this.measuresProvider = initializeMeasures();

			createRegisteredQueriesMeasuresProviders(mvPivot);

		} catch (PostProcessorInitializationException ex) {
			throw new QuartetRuntimeException(ex);
		}

		
		// The handler registry must exist before createAggregatesCache, which reads its handler
		// dependencies.
		handlerRegistry = new AggregatesContinuousHandlerRegistry(this, mvPivot.getAggregatesContinuousQueryEngine());
		
		// The initial epoch is recognised by identity with Epoch.INITIAL_EPOCH, not by id.
		if(epoch == Epoch.INITIAL_EPOCH) {
			// Initial version does not maintain an aggregate cache.
			aggregatesCache = null;
		}
		else {
			createAggregatesCache();
		}

		// The converter is created last and receives this fully initialised version.
		this.locationConverter = ((ActivePivotBase)base).locationConverterFactory.createLocationConverter(this);
	}

	/**
	 * Initialize the measures provider.
	 *
	 */
	protected SimpleMeasuresProvider initializeMeasures() throws PostProcessorInitializationException {
		final SimpleMeasuresProvider smp = new SimpleMeasuresProvider();
		// The measure hierarchy is expected at index 0 of the cube hierarchies, matching the
		// measure dimension placed first in createSubcubeDimensions.
		final IMeasureHierarchyVersion measureHier = (IMeasureHierarchyVersion) cube.getHierarchies().get(0);

		// Check which member should be provided by this MeasuresProvider (or left to its parent provider).
		MeasuresUtil.initMeasures(measureHier.retrieveMembers(), this, smp, (member, ex) -> Boolean.FALSE);

		return smp;
	}

	/**
	 * Creates the measures providers of every {@link IRegisteredGetAggregatesContinuousQuery} that has additional
	 * measures.
	 *
	 * @param mvPivot The multiversion pivot owning this version
	 */
	protected void createRegisteredQueriesMeasuresProviders(MultiVersionActivePivot mvPivot) {
		final Collection<IRegisteredGetAggregatesContinuousQuery> registeredQueries = mvPivot
				.getAggregatesContinuousQueryEngine()
				.getAllRegisteredQueries();

		for (final IRegisteredGetAggregatesContinuousQuery registeredQuery : registeredQueries) {
			final Collection<IMeasureMemberDescription> additionalMeasures = registeredQuery
					.getContinuousQuery()
					.getUnderlyingQuery()
					.getAdditionalMeasures();

			if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
				getOrCreateMeasuresProvider(registeredQuery);
			}
		}
	}


	public void createAggregatesCache() {
		final IAggregatesCacheDescription cacheDescription
				= ((ActivePivotBase)this.base).description.getAggregatesCacheDescription();
		// A size of 0 still creates a cache. Only a negative size disables it.
		if (cacheDescription.getSize() >= 0) {
			final IAggregatesContinuousQueryEngine cqEngine =((ActivePivotBase)this.base).continuousQueryEngine;
			aggregatesCache = doCreateAggregatesCache(cacheDescription, cqEngine);
		} else {
			// cache disabled
			aggregatesCache = null;
		}
	}

	/**
	 * Override point for creating the aggregate cache.
	 * <p>
	 * The cache size is checked before this method is called.
	 */
	protected IAggregatesCache<ICachedAggregates> doCreateAggregatesCache(
			IAggregatesCacheDescription cacheDescription,
			IAggregatesContinuousQueryEngine cqEngine) {
		return new AggregatesCache<>(
			MeasuresUtil.getMeasureMembers(getHierarchies()).values(),
			handlerRegistry.getHandlersDependencies(),
			cqEngine.getStreams(),
			cacheDescription);
	}

	/**
	 * Create the sub-cube dimensions of this version.
	 *
	 */
	protected List<ISubCubeDimension<? extends IHierarchy>> createSubcubeDimensions() {
		return createSubcubeDimensions(cube, ((ActivePivotBase)base).context);
	}

	/**
	 * Create the sub-cube dimensions wrapping the dimensions of the given cube version.
	 *
	 */
	protected static List<ISubCubeDimension<? extends IHierarchy>> createSubcubeDimensions(
			ISquashableCubeVersion cube,
			IActivePivotContext context) {

		final List<IDimensionVersion<? extends IHierarchyVersion>> cubeDimensions = cube.getDimensions();
		final int numDimensions = cubeDimensions.size();
		final List<ISubCubeDimension<? extends IHierarchy>> dimensions = new ArrayList<>(numDimensions);

		// Measure dimension
		dimensions.add(new SubCubeMeasureDimension(context, (IDimension) cubeDimensions.get(0)));

		// Other dimensions
		for (int d = 1; d < numDimensions; ++d) {
			dimensions.add(new SubCubeAxisDimension(context, (IDimension) cubeDimensions.get(d)));
		}

		return Collections.unmodifiableList(dimensions);
	}

	/**
	 * Creates the <code>IDrillthroughExecutor</code> based on the configuration of the active pivot
	 *
	 * @param session The owning session
	 *
	 * @return the created <code>IDrillthroughExecutor</code>
	 */
	protected IDrillthroughExecutor createDrillthroughExecutor(IActivePivotSession session) {
		final IPluginDefinition drillthroughExecutor = ((ActivePivotBase)base).description.getDrillthroughExecutor();

		return Registry.createExtendedPluginValue(
						IDrillthroughExecutor.class,
						drillthroughExecutor.getPluginKey(),
						new Object[] { session, drillthroughExecutor.getProperties()}
						);
	}

	/**
	 * Build the {@link ActivePivotSession session} of this {@link IActivePivotVersion active pivot version}.
	 *
	 */
	protected ActivePivotSession buildSession(MultiVersionActivePivot mvPivot) {
		final ActivePivotSession session = createSession(mvPivot);
		initializeSession(session);
		return session;
	}

	/** Create the session. */
	protected ActivePivotSession createSession(MultiVersionActivePivot mvPivot) {
		final IActivePivotSession session =
				(IActivePivotSession) Registry.create(IActivePivotSession.class, new Object[] { this, mvPivot, ((ActivePivotBase)base).getDatastore(), cube });
		// Custom sessions created through the Registry must extend ActivePivotSession, since the
		// rest of this class uses its fields directly.
		if(!(session instanceof ActivePivotSession)) {
			throw new QuartetRuntimeException(
					"Custom implementations of IActivePivotSession should extend ActivePivotSession. This is not the case here for " +
							session + ".");
		}
		return (ActivePivotSession)session;
	}

	/** Initialize the session. */
	protected void initializeSession(ActivePivotSession session) {
		session.setDrillthroughExecutor(createDrillthroughExecutor(session));
	}

	/**
	 * @return the session
	 */
	public ActivePivotSession getSession() {
		return session;
	}

	@Override
	public void markObsolete(ActivePivotVersion newVersion, IActivePivotTransaction transaction) {
		// The field is read once into a local. After obsolescence the cache is discarded and
		// getAggregatesCache returns null.
		final IAggregatesCache<?> cache = aggregatesCache;
		if (cache != null) {
			cache.discard();
			aggregatesCache = null;
		}
		super.markObsolete(newVersion, transaction);
	}

	/**
	 * Create an aggregates retriever able to deliver the given measures.
	 *
	 * @param filteringMeasures Measures to deliver
	 * @return the created {@link IActivePivotAggregatesRetriever retriever}
	 */
	@Override
	public IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> filteringMeasures) {
		return createAggregatesRetriever(filteringMeasures, this.measuresProvider);
	}

	/**
	 * Create an aggregates retriever able to deliver the given measures.
	 *
	 * @param filteringMeasures Measures to deliver
	 * @param additionalMeasures Measures to deliver in addition
	 * @return the created {@link IActivePivotAggregatesRetriever retriever}
	 */
	@Override
	public IActivePivotAggregatesRetriever createAggregatesRetriever(
			Collection<String> filteringMeasures,
			Collection<IMeasureMemberDescription> additionalMeasures) {

		IMeasuresProvider measuresProvider;
		if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
			// If some additional measures have been set, creates a specific measures provider.
			measuresProvider = createMeasuresProvider(additionalMeasures);
		} else {
			measuresProvider = this.measuresProvider;
		}

		return createAggregatesRetriever(filteringMeasures, measuresProvider);
	}

	/**
	 * Create an aggregates retriever able to deliver the given measures.
	 *
	 * @param filteringMeasures Measures to deliver
	 * @param measuresProvider
	 * @return the created {@link IActivePivotAggregatesRetriever retriever}
	 */
	public IActivePivotAggregatesRetriever createAggregatesRetriever(
			Collection<String> filteringMeasures,
	        IMeasuresProvider measuresProvider) {
 		final IContextSnapshot contextSnapshot = computeContextSnapshot(filteringMeasures, measuresProvider);
		return createAggregatesRetriever(measuresProvider, contextSnapshot);
	}

	/**
	 * compute IContextSnapshot for given filteringMeasures and measureMember
	 *
	 * @param filteringMeasures Collection of measure names
	 * @param measuresProvider
	 * @return IContextSnapshot corresponding to filteringMeasures
	 */
	protected IContextSnapshot computeContextSnapshot(Collection<String> filteringMeasures, IMeasuresProvider measuresProvider) {
		final IActivePivotContext pivotContext = getContext();
		final IContextSnapshot contextSnapshot =
				pivotContext.computeMeasureFilteredContext(filteringMeasures, measuresProvider);
		return contextSnapshot;
	}

	/**
	 * create an IActivePivotAggregatesRetriever corresponding to given MeasuresProvider and IContextSnapshot
	 *
	 * @param measuresProvider
	 * @param contextSnapshot
	 *
	 * @return IActivePivotAggregatesRetriever
	 */
	@Override
	public IActivePivotAggregatesRetriever createAggregatesRetriever(IMeasuresProvider measuresProvider,
			IContextSnapshot contextSnapshot) {
		return new ActivePivotAggregatesRetriever(
				"Standard aggregates retriever on cube " + this.getId(),
				this.session,
				contextSnapshot,
				measuresProvider);
	}

	/**
	 * Creates {@link IMeasuresProvider} with additional measures and initialize them.
	 *
	 * @param additionalMeasures Measures in addition of the ones already available on the cube
	 * @return the created provider
	 */
	public IMeasuresProvider createMeasuresProvider(Collection<IMeasureMemberDescription> additionalMeasures) {
		final AdditionalMeasuresProvider measuresProvider =
				new AdditionalMeasuresProvider(this.measuresProvider, additionalMeasures);
		try {
			measuresProvider.initAdditionalMeasures(this);
		} catch (PostProcessorInitializationException ex) {
			throw new QuartetRuntimeException(ex);
		}
		return measuresProvider;
	}

	/**
	 * Retrieve the {@link IMeasuresProvider} for a given {@link IRegisteredGetAggregatesContinuousQuery}.
	 * If none exists, this method creates and registers it.
	 *
	 * @param registeredQuery the registered query to which the fetched provider should be associated
	 * @return the search or created measure provider
	 */
	@Override
	public IMeasuresProvider getOrCreateMeasuresProvider(
			IRegisteredGetAggregatesContinuousQuery registeredQuery) {
		final Collection<IMeasureMemberDescription> additionalMeasures = registeredQuery
				.getContinuousQuery()
				.getUnderlyingQuery()
				.getAdditionalMeasures();

		// The assertion is checked only with assertions enabled. Otherwise a query without
		// additional measures still gets a provider.
		assert (additionalMeasures != null && !additionalMeasures.isEmpty()) :
				"Should not create measures provider for query without additional measures";

		// Check if one already exists for this query
		IMeasuresProvider provider = getRegisteredMeasuresProvider(registeredQuery);
		if (provider != null) {
			return provider;
		}

		// Any thread may reach this point to create a provider in concurrent way
		provider = createMeasuresProvider(additionalMeasures);

		// Two threads may both build a provider. Only the first one put in the map is returned to
		// either caller.
		final IMeasuresProvider concurrentlyCreated
				= registeredMeasuresProviders.putIfAbsent(registeredQuery, provider);
		if (concurrentlyCreated != null) {
			// Another thread registered its provider first: use that one and drop ours.
			return concurrentlyCreated;
		} else {
			return provider;
		}
	}

	/**
	 * Retrieve an already registered {@link IMeasuresProvider} for a given {@link IRegisteredGetAggregatesContinuousQuery}
	 *
	 * @param registeredQuery the registered query to which the fetched provider should be associated
	 * @return the measures provider
	 */
	@Override
	public IMeasuresProvider getRegisteredMeasuresProvider(IRegisteredGetAggregatesContinuousQuery registeredQuery) {
		return registeredMeasuresProviders.get(registeredQuery);
	}

	/**
	 * Unregister a measures provider associated with the provided registered query. No action is taken if the
	 * provider does not exist.
	 *
	 * @param registeredQuery query for which to unregister the provider
	 * @return true if the provider was successfully found and unregistered
	 */
	@Override
	public boolean unregisterMeasuresProvider(IRegisteredGetAggregatesContinuousQuery registeredQuery) {
		final IMeasuresProvider provider = registeredMeasuresProviders.remove(registeredQuery);
		return provider != null;
	}

	/**
	 * Creates a continuous {@link IActivePivotAggregatesRetriever} on the given measures provider.
	 *
	 * @param measuresProvider The measures provider of the retriever
	 * @param snapshot The context holding the list of fields that should be provided
	 * @param event not used by this implementation
	 * @return The continuous aggregates retriever
	 */
	@Override
	public IActivePivotAggregatesRetriever createContinuousAggregatesRetriever(
			final IMeasuresProvider measuresProvider,
			final IContextSnapshot snapshot,
			Object event) {

		final IActivePivotAggregatesRetriever contRetriever = new ActivePivotAggregatesRetriever(
				"Continuous aggregates retriever on cube " + this.getId(),
				this.session,
				snapshot,
				measuresProvider,
				true);

		return contRetriever;
	}

	/**
	 * Creates a continuous {@link IActivePivotAggregatesRetriever} for additional measures, sharing the measures
	 * already retrieved by the given retriever.
	 *
	 * @param name The name of the retriever
	 * @param sharedMeasuresRetriever The retriever whose measures are shared
	 * @param measuresProvider The measures provider holding the additional measures
	 * @param snapshot The context to interrogate to obtain the full list of fields this retriever should find
	 * @param event not used by this implementation
	 * @return The continuous aggregates retriever
	 */
	@Override
	public IActivePivotAggregatesRetriever createAdditionalMeasuresContinuousAggregatesRetriever(
			final String name,
	        final IActivePivotAggregatesRetriever sharedMeasuresRetriever,
	        final IMeasuresProvider measuresProvider,
	        final IContextSnapshot snapshot,
	        Object event) {

		final IActivePivotAggregatesRetriever contRetriever =
				new ActivePivotAggregatesRetriever(
				name,
				sharedMeasuresRetriever,
				this.session,
				snapshot,
				measuresProvider,
				true);

		return contRetriever;
	}

	/**
	 * Add a notification task to be done for this {@link IActivePivotVersion active pivot version}.
	 * <p>
	 * The pending notification actions can be awaited through {@link #awaitNotifications()} or
	 * {@link #awaitNotifications(long)}.
	 *
	 * @param action the submitted notification action
	 *
	 * @throws NullPointerException if all the notification actions of this version have already completed
	 */
	public void addNotificationAction(ForkJoinTask<?> action) {
		final List<ForkJoinTask<?>> actions = notificationActions;
		// A null list means every action has completed. Actions cannot be added to a version after
		// that point.
		if (actions == null) {
			throw new NullPointerException();
		}

		actions.add(action);
	}

	/**
	 * Mark a given notification action as completed.
	 *
	 * @param action the completed notification action
	 *
	 * @throws IllegalStateException if the action has already been completed
	 * @throws NullPointerException if no notification action are expected anymore to complete
	 */
	public void notificationActionCompleted(ForkJoinTask<?> action) {
		final List<ForkJoinTask<?>> actions = notificationActions;
		if (actions == null) {
			throw new NullPointerException();
		}

		final boolean removed = actions.remove(action);
		// Each action must be completed exactly once. A second completion, or one never added,
		// throws.
		if (!removed) {
			throw new IllegalStateException("A notification task has been completed multiple times: " + action);
		}

		// The list is dropped once it becomes empty, which makes areNotificationsDone true from
		// then on.
		if (actions.isEmpty()) {
			notificationActions = null;
		}
	}

	/**
	 * Blocks until all the notifications of this {@link IActivePivotVersion active pivot version} are done.
	 */
	public void awaitNotifications() {
		// we do not expect new notifications to be added after this method call.
		// we therefore wait notifications until the list is null or empty.

		List<ForkJoinTask<?>> actions;
		// The field is re-read after each pass so that actions added while joining are awaited
		// too. join rethrows a failed action's exception.
		while ((actions = notificationActions) != null
				&& !actions.isEmpty()) {
			// no need to take a lock on the list, it is a copy-on-write list.
			for (ForkJoinTask<?> t : actions) {
				// we may join multiple times the same ForkJoinTask. The slight overhead does not justify a more complex logic.
				t.join();
			}
		}
	}

	/**
	 * Blocks until all the notifications of this {@link IActivePivotVersion active pivot version} are done.
	 *
	 * @throws TimeoutException If the method took more than <code>millis</code> milliseconds to succeed.
	 */
	public void awaitNotifications(long millis) throws TimeoutException {
		final long start = System.nanoTime();
		long remaining = millis;

		List<ForkJoinTask<?>> actions;
		while ((actions = notificationActions) != null
				&& !actions.isEmpty()) {
			// no need to take a lock on the list, it is a copy-on-write list.
			for (ForkJoinTask<?> t : actions) {
				try {
					// A get that runs past the remaining time throws TimeoutException straight out
					// of this method.
					t.get(remaining, TimeUnit.MILLISECONDS);
				} catch (ExecutionException e) {
					throw new RuntimeException("Could not await notifications, pending task failed.", e);
				} catch (InterruptedException e) {
					// Ignored, the remaining time is recomputed below
				}
				final long now = System.nanoTime();
				// The budget is measured from the first call, not per task. For example, with
				// millis 500 and 320 ms elapsed, the next task gets 180 ms.
				remaining = millis - (now - start) / 1_000_000;
				if (remaining < 0) {
					throw new TimeoutException(
							"Await notifications timeout after action + " + t + ",  actions are " + actions);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean areNotificationsDone() {
		final List<?> actions = notificationActions;
		return actions == null || actions.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return ((ActivePivotBase)base).id;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IDimension<? extends IHierarchy>> getDimensions() {
		return subCubeDimensions;
	}

	/** {@inheritDoc} */
	@Override
	public List<? extends IHierarchy> getHierarchies() {
		return subCubeHierarchies;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		// The first empty hierarchy makes the whole version empty, and a warning is logged on
		// every such call.
		for (IHierarchy hier : subCubeHierarchies) {
			if (hier.isEmpty()) {
				LOGGER.warning(
					String.format(
						"pivot=%s, epoch=%d: Hierarchy %s from dimension %s is empty. Queries against this version could return nothing.",
						getId(),
						getEpochId(),
						hier.getName(),
						hier.getHierarchyInfo().getDimensionInfo().getName()));
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return measuresProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IAggregatesContinuousHandlerRegistry getHandlerRegistry() {
		return handlerRegistry;
	}

	/** {@inheritDoc} */
	@Override
	public IGlobalAggregateProviderVersion getAggregateProvider() {
		return cube.getAggregateProvider();
	}

	/**
	 * @return the cache for this active pivot version.
	 */
	@SuppressWarnings("javadoc")
	@Override
	public IAggregatesCache<ICachedAggregates> getAggregatesCache() {
		return aggregatesCache;
	}

	public IActivePivotDescription getDescription() {
		return ((ActivePivotBase)base).description;
	}

	@Override
	public IActivePivotContext getContext() {
		return ((ActivePivotBase)base).context;
	}

	/**
	 * @return the supportedQueries
	 */
	public Set<String> getSupportedQueries() {
		return ((ActivePivotBase)base).supportedQueries;
	}

	/**
	 * Called when this version tries to access a datastore version that has been discarded.
	 *
	 * @param e
	 * @param epochId
	 */
	protected void onDatastoreAbandonnedEpoch(AbandonedEpochException e, long epochId) {
		throw new IllegalStateException(
				this + " tries to access the version " + epochId + " of Datastore that has been discarded.", e);
	}

	/**
	 * Helper method that find the best datastore version capable of supporting this branch
	 *
	 * @return the datastore version
	 */
	public IDatastoreVersion retrieveMatchingDatastore() {
		final ActivePivotBase base = (ActivePivotBase)this.base;
		// There is no datastore version when the pivot has no datastore.
		if(base.getDatastore() == null) {
			return null;
		}else {
			IDatastoreVersion targetVersion = getDatastoreVersion(this);
			if(targetVersion == null) {
				targetVersion = base.getDatastore().getDatastore().getHead(this.getEpoch().getBranch());
				// The attached version is read again after fetching the branch head, and a version
				// attached in between takes precedence over the head.
				final IDatastoreVersion attachedVersion = getDatastoreVersion(this);
				if(attachedVersion != null) {
					targetVersion = attachedVersion;
				}
			}
			return targetVersion;
		}
	}

	/**
	 * Attach a datastore version to this version, marking its epoch in the datastore history and unmarking the
	 * epoch of the previously attached one.
	 *
	 * @param datastoreVersion
	 */
	protected void setDatastoreVersion(IDatastoreVersion datastoreVersion) {
		final IEpochManager em = getSession().mvPivot.getEpochManager();
		final IEpochHistory vh = em != null ? em.getHistories().get("Datastore") : null;

		final IDatastoreVersion prev = this.datastoreVersion;
		this.datastoreVersion = datastoreVersion;
		// The new epoch is marked before the previous one is unmarked, so there is no moment when
		// neither is marked. Versions at epoch id 0 never mark or unmark.
		if(datastoreVersion != null && vh != null && getEpochId() != 0L) {
			vh.markEpoch(datastoreVersion.getEpochId());
		}
		if(prev != null && vh != null && getEpochId() != 0L) {
			vh.unmarkEpoch(prev.getEpochId());
		}
	}

	protected void afterRelease() {
		final IEpochManager em = getSession().mvPivot.getEpochManager();
		final IEpochHistory vh = em != null ? em.getHistories().get("Datastore") : null;
		final IDatastoreVersion v = datastoreVersion;
		// This undoes the mark set by setDatastoreVersion for the currently attached version,
		// under the same epoch-0 and missing-history conditions.
		if(v != null && vh != null && getEpochId() != 0L) {
			vh.unmarkEpoch(v.getEpochId());
		}
	}

	/** {@inheritDoc} */
	@Override
	public <ResultType> ResultType execute(IQuery<ResultType> query) throws QueryException {
		final QueryExecutionTask<ResultType> queryTask = createQueryExecutionTask(null, query);

		// A sub-query inside a fork-join worker runs synchronously in the current thread, so the
		// time limit of the top-level query is the one that applies.
		if (ForkJoinTask.inForkJoinPool() && !queryTask.isTopLevelQuery()) {
			// this is a sub-query, we can safely invoke it and run it in the current thread.
			return queryTask.invoke();
		} else {
			if (ForkJoinTask.inForkJoinPool()) {
				// top-level query, but the current thread is already a fork join worker
				queryTask.compute();
			} else {
				QFSPools.commonPool().submit(queryTask);
			}
			// Outside the pool the bounded get enforces the limit. Inside the pool
			// getWithQueriesTimeLimit also schedules a cancelling timer.
			return queryTask.getWithQueriesTimeLimit();
		}

	}


	/** {@inheritDoc} */
	@Override
	public <ResultType> CompletionStage<ResultType> executeAsync(final IQuery<ResultType> query)
			throws UnsupportedQueryException, QueryException {

		final CompletableExecutionStage<ResultType> completer = new CompletableExecutionStage<>();
		final QueryExecutionTask<ResultType> queryTask = createQueryExecutionTask(completer, query);

		if (ForkJoinTask.inForkJoinPool()) {
			queryTask.fork();
		} else {
			QFSPools.commonPool().submit(queryTask);

		}

		// schedule the timeout only here. The queryTask has already been submitted and might have started executing.
		queryTask.scheduleTimeout();

		return completer.toCompletableStage();
	}


	@Override
	public <ResultType> QueryExecutionTask<ResultType> executeAsync(
			CountedCompleter<?> completer,
			final IQuery<ResultType> query) throws UnsupportedQueryException, QueryException {

		final QueryExecutionTask<ResultType> queryTask =
				createQueryExecutionTask(completer, query);

		// Registering as a child lets the given completer track this task's completion.
		if (completer != null) {
			// add the task as a child in order to track its ForkJoin completion
			CancellableCountedCompleterWithChildren.addChild(completer, queryTask);
		}


		if (ForkJoinTask.inForkJoinPool()) {
			queryTask.fork();
		} else {
			QFSPools.commonPool().submit(queryTask);
		}
		return queryTask;
	}

	protected <ResultType> QueryExecutionTask<ResultType> createQueryExecutionTask(
			CountedCompleter<?> completer,
			final IQuery<ResultType> query) throws QueryException {

		// Shadow epochs reject queries before any query id is generated or any cache is created.
		if (getEpoch().isShadow()) {
			throw new IllegalStateException("Query should not be executed on shadow version [epochid="
					+ getEpochId() + "; branch=" + getEpoch().getBranch() + "]");
		}

		try {
			((ActivePivotBase)base).assertValidLicense();
			((ActivePivotBase)base).assertState(IAgent.State.STARTED);
		} catch (AgentException e) {
			throw new QueryException(query, e);
		}

		final IActivePivotContext context = getContext();
		// Query cache of an enclosing query, if any
		final IQueryCache previousQueryCache = context.get(IQueryCache.class);
		final long taskId;
		final QueryExecutionTask<?> parentQueryTask;
		final boolean queryCacheCreated;
		// Sub-query of a query running on this same epoch: keep the existing query cache and find the parent task
		if(previousQueryCache != null && previousQueryCache.getActivePivotEpoch() == this.getEpochId()) {
			queryCacheCreated = false;

			final Long topLevelQueryId = (Long) previousQueryCache.get("qfs.topLevelQuery");
			if(topLevelQueryId != null) {
				parentQueryTask = this.session.mvPivot.topQueriesFutures.get(topLevelQueryId);
			} else {
				parentQueryTask = null;
			}

			if(parentQueryTask != null) {
				// the parentQueryTask will be used to find the taskId
				taskId = -1l;
			} else {
				LOGGER.warning("Could not find parent task for sub-query " + query);
				// Without a parent the task is built with a null parent. It becomes a top-level
				// query registered under this new id and gets its own time limit.
				taskId = this.session.mvPivot.generateQueryId();
			}
		} else {
			queryCacheCreated = true;
			taskId = this.session.mvPivot.generateQueryId();
			parentQueryTask = null;

			// The new query cache is in the context only while the task is constructed. The
			// finally block puts back the previous value, which may be null, so the caller's
			// context is left as it was.
			context.set(IQueryCache.class,
					Registry.create(
							IQueryCache.class,
							new Object[] {
									this.getEpochId(),
									retrieveMatchingDatastore(),
									taskId}));
		}

		// Create the task to run the query.
		try {
			final QueryExecutionTask<ResultType> queryTask;
			if (completer == null) {
				queryTask = new QueryExecutionTask<>(query, parentQueryTask, taskId);
			} else {
				queryTask = new QueryExecutionTask<>(completer, query, parentQueryTask, taskId);
			}

			return queryTask;
		} finally {
			if (queryCacheCreated) {
				getContext().set(IQueryCache.class, previousQueryCache);
			}
		}
	}

	/**
	 * Lookup an attached query that can execute the query passed in argument.
	 *
	 * @param query the actual query.
	 * @return the attached query
	 * @throws UnsupportedQueryException if no attached query can be found. This may either mean that this query type is
	 *             not supported and/or that a plugin for the attached query was not found in the plugin registry.
	 */
	protected <ResultType> IAsyncAttachedQuery<ResultType> attachQuery(IQuery<ResultType> query) throws UnsupportedQueryException {
		// The query type must be both listed as supported by the pivot and have an IAttachedQuery
		// plugin. Each missing step raises its own error key.
		if (!getSupportedQueries().contains(query.getType())) {
			throw new UnsupportedQueryException(
					query,
					"composer",
					"EXC_UNSUPPORTEDQUERY",
					new Object[] {query.getType(), getSupportedQueries()});
		} else {
			@SuppressWarnings("unchecked")
			final
			IFactoryValue<IAttachedQuery<ResultType>> factoryValue =
					(IFactoryValue) Registry.getExtendedPlugin(IAttachedQuery.class).valueOf(query.getType());
			if (factoryValue == null) {
				throw new UnsupportedQueryException(
						query,
						"composer",
						"EXC_UNSUPPORTED_ATTACHED_QUERY",
						new Object[] {query.getType(), IAttachedQuery.class.getName()});
			}

			final IAsyncAttachedQuery<ResultType> attachedQuery = (IAsyncAttachedQuery<ResultType>) factoryValue.create(query, getSession());
			return attachedQuery;
		}
	}

	/**
	 * Initiate the given query asynchronously, using the underlying query executor.
	 *
	 * @see IAsyncAttachedQuery
	 * @param <ResultType> the type of result expected from the query.
	 *
	 * @param parent The parent task of the sub-query to execute.
	 * @param attachedQuery The fully initialized query.
	 *
	 * @return Future containing the query result.
	 */
	protected <ResultType> Future<ResultType> executeAttachedAsync(
			QueryExecutionTask<ResultType> parent,
			IAsyncAttachedQuery<ResultType> attachedQuery) throws QueryException {

		return ((ActivePivotBase) base).getQueryExecutor().executeAsync(parent, attachedQuery);
	}

	public int getQueriesTimeLimit() {
		IQueriesTimeLimit queryTimeLimit = getContext().get(IQueriesTimeLimit.class);
		// Without an IQueriesTimeLimit in the context, top-level queries are limited to 30
		// seconds.
		return queryTimeLimit != null ? queryTimeLimit.getTimeLimitInSeconds() : IQueriesTimeLimit.DEFAULT;
	}

	@Override
	public ILocationConverter getLocationConverter() {
		return locationConverter;
	}

	/**
	 * Warn that a query is still running while it should be done.
	 *
	 * @param task the expired query task
	 * @param currentTime the current time in milliseconds
	 */
	protected void printExpiredQueryWarning(QueryExecutionTask<?> task, long currentTime) {
		LOGGER.warning("Expired query has been running for " + (currentTime - task.startTime) + " ms: "
				+ task.query + "\nPending taks are:\n" + task.printPendingCompleters());
	}

	/**
	 * Cancel all the top-level queries running on this version.
	 */
	public void killEnqueuedQueries() {
		LOGGER.log(Level.INFO,
				"Cancelling or unscheduling all queries in cube " + getId() + " at version " + getEpochId());
		for (QueryExecutionTask<?> queryTask : session.mvPivot.topQueriesFutures.values()) {
			// Identity comparison restricts cancellation to top-level tasks of this version.
			// Sub-queries are not in this map, and ensureSubQueriesCompletion handles them when
			// the parent completes.
			if (queryTask.getPivot() == this) {
				queryTask.cancel(true);
			}
		}
	}


	/**** QUERY EXECUTION TASK ****/

	/**
	 * Internal query execution task, which is a {@link CountedCompleter} created by
	 * {@link ActivePivotVersion#createQueryExecutionTask(CountedCompleter, IQuery)}.
	 *
	 * @param <R> the type of the query result
	 */
	class QueryExecutionTask<R> extends ContextualCancellableCountedCompleter<R> implements IFutureQueryResult<R> {

		private static final long serialVersionUID = -3731945935569852689L;
		/** This tasks's query */
		final IQuery<R> query;
		/** Creation time */
		final long creationTime;
		/** Security details associated the sender of this query */
		final ISecurityDetails securityDetails;
		/** parent query task, null for a top-level query */
		final QueryExecutionTask<?> parentQueryTask;
		/** sub-query tasks of a top-level query, null for a sub-query */
		final ConcurrentMap<QueryExecutionTask<?>, QueryExecutionTask<?>> subQueriesFutures;
		/** This task's queryId*/
		final long taskId;
		final int timeLimit;

		/** Start time, set on execution of the task. */
		long startTime = -1;
		/** Completion time, filled when query completes (normally or exceptionally) */
		long completionTime = -2;

		Future<R> futureResult;
		ScheduledFuture<?> timeoutFuture;

		QueryExecutionTask(
				IQuery<R> query,
				QueryExecutionTask<?> parentQueryTask,
				long taskId) {
			super(CancellationUtils.getCurrentInterruptor(), ActivePivotVersion.this.getContext());
			this.query = query;
			creationTime = System.currentTimeMillis();
			securityDetails = ((ActivePivotBase)base).securityFacade.snapshotSecurityDetails();
			this.parentQueryTask = parentQueryTask;
			if (parentQueryTask == null) {
				subQueriesFutures = new ConcurrentHashMap<>();

				// The time limit is read from the context once, when the task is built.
				// Sub-queries get -1 and so never schedule their own timeout.
				this.timeLimit = getQueriesTimeLimit();
				this.taskId = taskId;
			}else {
				subQueriesFutures = null;
				timeLimit = -1;
				this.taskId = -1l;
			}
			// Registration happens at construction, before the task runs. Queued but unstarted
			// queries are therefore already visible to killEnqueuedQueries and to sub-query parent
			// lookup.
			addToFuturesMap();

		}

		QueryExecutionTask(
				CountedCompleter<?> completer,
				IQuery<R> query,
				QueryExecutionTask<?> parentQueryTask,
				long taskId) {
			super(completer, ActivePivotVersion.this.getContext());
			this.query = query;
			creationTime = System.currentTimeMillis();
			securityDetails = ((ActivePivotBase)base).securityFacade.snapshotSecurityDetails();
			this.parentQueryTask = parentQueryTask;
			if (parentQueryTask == null) {
				subQueriesFutures = new ConcurrentHashMap<>();
				this.timeLimit = getQueriesTimeLimit();
				this.taskId = taskId;
			}else {
				subQueriesFutures = null;
				timeLimit = -1;
				this.taskId = -1l;
			}
			addToFuturesMap();

		}

		/**
		 * @return The pivot linked to the query
		 */
		public IActivePivotVersion getPivot() {
			return ActivePivotVersion.this;
		}

		public boolean isTopLevelQuery() {
			return parentQueryTask == null;
		}

		protected void addToFuturesMap() {
			if(parentQueryTask == null) {
				// Top-level tasks are keyed by their generated taskId. Sub-queries carry taskId -1
				// and are never put in this map.
				session.mvPivot.topQueriesFutures.put(taskId, this);
			} else {
				// parentQueryTask is only ever taken from topQueriesFutures, which holds top-level
				// tasks only. Its subQueriesFutures is therefore non-null here.
				parentQueryTask.subQueriesFutures.put(this, this);
			}
		}

		protected void removeFromFuturesMap() {
			if(parentQueryTask == null) {
				final QueryExecutionTask<?> r = session.mvPivot.topQueriesFutures.remove(taskId);
				if(r == null || r != this) {
					throw new IllegalStateException("Could not remove query task " + this + " from current queries map.");
				}
			} else {
				if (!parentQueryTask.subQueriesFutures.remove(this, this)) {
					throw new IllegalStateException("Could not remove query task " + this + " from current queries map.");
				}
			}
		}

		@Override
		protected ICancellableTask pushExecutionContext() {
			ICancellableTask prev = super.pushExecutionContext();
			// Security details are snapshotted at construction and applied on whatever thread runs
			// the task. popExecutionContext clears them under the same condition.
			if(securityDetails != null) {
				((ActivePivotBase)base).securityFacade.setSecurityDetails(securityDetails);
			}
			return prev;
		}
		@Override
		protected void popExecutionContext(ICancellableTask prevTask) {
			if(securityDetails != null) {
				((ActivePivotBase)base).securityFacade.clearSecurityDetails();
			}
			super.popExecutionContext(prevTask);
		}

		/** Execute the query. */
		protected void computeSafely() throws Throwable {
			// completionTime is set to startTime - 1 as a "started, not yet completed" sentinel.
			// onExceptionalCompletion compares against exactly this value, so the two assignments
			// must stay in this order and use the same arithmetic. A task that never started keeps
			// startTime -1 and completionTime -2, which also equals startTime - 1, so its
			// exceptional completion is still reported once.
			startTime = System.currentTimeMillis();
			// startTime - 1 marks the task as started but not yet completed (see onExceptionalCompletion).
			completionTime = startTime - 1;
			((ActivePivotBase)base).setLastQueryStartTime(startTime);

			// launch the query execution
			try {
				final Future<R> future = executeAttachedAsync(this, attachQuery(query));
				this.futureResult = future;
			} catch (QueryException ex) {
				// The failure is kept as the future result, so a later getRawResult rethrows it
				// wrapped in QuartetRuntimeException instead of finding no result.
				this.futureResult = new FutureValue<>(ex);
				throw ex;
			}
		}

		protected void afterCompute(Throwable t) {
			// tryComplete instead of explicit handling of the exception to be sure that we execute the pending actions
			this.tryComplete();
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);

			// cancel(false) returning false means the timeout task already ran. The query then
			// ends with QueryTimeoutException, and completion is neither reported nor removed from
			// the futures map here.
			if(timeoutFuture != null && !timeoutFuture.cancel(false)) {
				// a timeout was scheduled and could not be cancelled: it already fired.
				ensureSubQueriesCompletion();
				throw new QueryTimeoutException(query, timeLimit);
			}

			completionTime = System.currentTimeMillis();

			final ActivePivotStatistics stats = ((ActivePivotBase)base).mvPivot.statistics;
			stats.afterQueryExecution(query, completionTime - startTime);

			report(true);
			// This must run only once per task, because a second removal throws
			// IllegalStateException. The exceptional path guards it with the completionTime
			// compare-and-swap.
			removeFromFuturesMap();
			ensureSubQueriesCompletion();

			quietlyComplete();
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			if(timeoutFuture != null) {
				timeoutFuture.cancel(false);
			}

			// completionTime still equal to startTime - 1 means the completion has not been reported yet.
			if (UnsafeUtil.compareAndSwapLong(
					this,
					COMPLETION_TIME_OFFSET,
					startTime - 1,
					System.currentTimeMillis())) {
				// Only the thread whose compare-and-swap wins gets here. Reporting and removal
				// from the futures map therefore happen at most once per exceptional completion
				// path. removeFromFuturesMap throws IllegalStateException when the task is already
				// gone, so this guard is required.
				report(false);
				removeFromFuturesMap();
			}

			ensureSubQueriesCompletion();

			return completeExceptionallyIfNeeded(ex, caller);
		}

		/**
		 * makes sure that, when this query completes, every subquery completes as well.
		 * if the query has not completed, print a warning.
		 */
		protected void ensureSubQueriesCompletion() {
			if(subQueriesFutures != null) {
				for(QueryExecutionTask<?> subTask: subQueriesFutures.keySet()) {
					if(!subTask.isDone()) {
						long now = System.currentTimeMillis();
						subTask.printExpiredQueryWarning(now);
						// Sub-queries still running when their parent completes are forced to
						// complete exceptionally, after a warning that logs how long they have
						// been running.
						subTask.completeExceptionally(new QuartetRuntimeException("A sub-query is not done while its parent query is done. SubQuery="+subTask+", ParentQuery"+this));
					}
				}
			}
		}

		@Override
		public R getRawResult() {
			// An interruption is checked before the result future is consulted.
			interruptor.checkInterruption();
			try {
				Future<R> fr = futureResult;
				return fr.get();
			} catch (Exception ex) {
				throw new QuartetRuntimeException(this.query.toString(), ex);
			}
		}

		public R getWithQueriesTimeLimit() throws QueryException{
			try {
				// A non-positive limit, as on sub-queries, waits without bound.
				if(timeLimit <= 0) {
					return get();
				}
				// In a fork-join worker a timer also cancels the task when the limit expires.
				// Outside the pool the bounded get below is enough.
				if (ForkJoinTask.inForkJoinPool()) {
					scheduleTimeout();
				}

				// With timeLimit 30, get waits at most 30 seconds before the TimeoutException
				// branch cancels the task and records the timeout.
				return get(timeLimit, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				cancel(e);
				final ActivePivotStatistics stats = ((ActivePivotBase)base).mvPivot.statistics;
				stats.queryTimeout(query);
				throw new QueryTimeoutException(query, timeLimit);
			} catch (InterruptedException e) {
				cancel(e);
				throw new QueryInterruptionException(query, e);
			} catch (ExecutionException e) {
				// The wrapped cause is preferred for cancellation and reporting. The
				// ExecutionException itself is used only when it has no cause.
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				cancel(cause);
				throw new QueryException(query,
						"Could not execute query at epoch " + epoch + ".",
						cause);
			} catch (CancellationException e) {
				// The task is already cancelled here, so cancel is not called again.
				throw new QueryCancellationException(query, e);
			} catch (Throwable t) {
				cancel(t);
				throw t;
			}
		}

		/**
		 * If the query is bound to complete within a certain amount of time, a timer is scheduled to cancel the query
		 * when the time limit is reached.
		 */
		public void scheduleTimeout() {
			try {
				if(timeoutFuture != null) {
					throw new QuartetRuntimeException("Trying to schedule the timeout of " + this + " more than once.");
				}
				if (timeLimit > 0) {
					// ok to use the scheduler service, since the timeout task only calls cancel()
					timeoutFuture = QFSPools.getSchedulerService().schedule(()->{
						// The timer only cancels a task that is not yet done, so a query finishing
						// just before the deadline keeps its result.
						if(!isDone())
							cancel(new QueryTimeoutException(query, timeLimit));
					}, timeLimit, TimeUnit.SECONDS);
				}
			} catch (Throwable t) {
				cancel(t);
				throw t;
			}
		}

		/**
		 * When query has been processed log a message with "in x milliseconds".
		 *
		 * @param success Indicates whether the query was processed successfully or not.
		 */
		protected void report(boolean success) {
			// completionTime is negative until a completion time is recorded, and nothing is
			// logged below FINE.
			if (completionTime >= 0 && LOGGER.isLoggable(Level.FINE)) {
				final StringBuilder builder = new StringBuilder();
				builder.append("Query ")
						.append(success ? " successfully completed " : " failed to complete")
						.append(" in ")
						.append(completionTime - startTime)
						.append("ms after pending in the queue for ")
						.append(startTime - creationTime)
						.append("ms.");

				final IQueryCache queryCache = ActivePivotVersion.this.getContext().get(IQueryCache.class);

				if (queryCache != null) {
					final Object sequenceNumber = queryCache.get("querySequenceNumber");
					if (sequenceNumber != null) {
						builder.append(" (sequence id #").append(sequenceNumber).append(")");
					}
				}

				builder.append(System.lineSeparator())
				.append(query);

				LOGGER.log(Level.FINE, builder.toString());
			}
		}

		/** Warn the LOGGER. */
		protected void printExpiredQueryWarning(long currentTime) {
			ActivePivotVersion.this.printExpiredQueryWarning(this, currentTime);
		}

		@Override
		public String toString() {
			return "QueryTask on pivot [" + ActivePivotVersion.this + "] for query [" + query + "]";
		}

	} // End of class QueryExecutionTask

	@Override
	public void squash(ActivePivotVersion versionBefore, Set<ActivePivotVersion> forcefullyDiscardedVersions) {
		final Semaphore lock = ((ActivePivotBase)base).rebuildLock;
		try {
			// The acquire happens outside the try. If it is interrupted, the semaphore is never
			// held and release is not reached.
			lock.acquire();
		} catch (InterruptedException e) {
			throw new QuartetRuntimeException(e);
		}

		try {
			// A null previous version is passed to the cube squash as a null cube.
			final ISquashableCubeVersion cubeBefore = versionBefore == null ? null : versionBefore.cube;
			final Set<ISquashableCubeVersion> discardedCubes = new HashSet<>(forcefullyDiscardedVersions.size());
			for(ActivePivotVersion apv : forcefullyDiscardedVersions) {
				// Discarded versions are flagged before the cube squash, so isDiscarded is already
				// true while their cubes are being squashed.
				apv.markAsDiscarded();
				discardedCubes.add(apv.cube);
			}

			this.cube.squash(cubeBefore, discardedCubes);
		} finally {
			lock.release();
		}
	}

	@Override
	public void markAsDiscarded() {
		this.isDiscarded = true;
	}

	public boolean isDiscarded() {
		return this.isDiscarded;
	}

    public boolean isDistributed() {
        return false;
    }

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [id=");
		builder.append(getId());
		builder.append(", epoch=");
		builder.append(epoch);
		// The branch is printed only for branches other than the master branch.
		if(!epoch.getBranch().equals(IEpoch.MASTER_BRANCH_NAME)) {
			builder.append(", branch=").append(epoch.getBranch());
		}
		builder.append(']');
		return builder.toString();
	}

	/**
	 * The offset is looked up by the field name "completionTime". Renaming that field without
	 * updating this string makes class initialisation fail with an Error.
	 */
	private static final long COMPLETION_TIME_OFFSET;
	static {
		try {
			COMPLETION_TIME_OFFSET = UnsafeUtil.getFieldOffset(QueryExecutionTask.class, "completionTime");
		} catch (SecurityException e) {
			throw new Error(e);
		}
	}

	private static final long DATASTORE_VERSION_OFFSET;
	static {
		// The offset is looked up by the field name "datastoreVersion". Renaming the field breaks
		// class initialisation.
		DATASTORE_VERSION_OFFSET = UnsafeUtil.getFieldOffset(ActivePivotVersion.class, "datastoreVersion");
	}


	protected static final IDatastoreVersion getDatastoreVersion(ActivePivotVersion version) {
		// This is a volatile read through the field offset, equivalent to reading the volatile
		// field datastoreVersion directly.
		return (IDatastoreVersion) UnsafeUtil.getObjectVolatile(version, DATASTORE_VERSION_OFFSET);
	}
}
