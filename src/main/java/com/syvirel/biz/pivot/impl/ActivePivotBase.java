package com.syvirel.biz.pivot.impl;

import com.activeviam.lic.impl.Licensing;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.util.impl.PropertiesRecordFormat;
import com.selsaren.store.IDatastoreAware;
import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.RecordProperty;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.impl.CompositeSelection;
import com.selsaren.util.IIntIntMultiMap;
import com.selsaren.util.IntIntArrayListMultiMap;
import com.syvirel.biz.pivot.IActivePivotQueryExecutor;
import com.syvirel.biz.pivot.ILocationConverterFactory;
import com.syvirel.biz.pivot.InvalidLicenseException;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.QueriesTimeLimit;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.dimension.axis.impl.MultiVersionAxisDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.measure.impl.MultiVersionMeasureDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.ALevel;
import com.syvirel.biz.pivot.cube.hierarchy.impl.AnalysisHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.ContributorsCountMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.UpdateTimestampMeasure;
import com.syvirel.biz.pivot.cube.impl.FeedHolderFactory;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.HierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.impl.DefinitionUtil;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.query.missing.impl.MissingLocationsSolver;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSourceMapping;
import com.syvirel.biz.pivot.transaction.feed.IDataFeedHolderFactory;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.ICustomProperty;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.IPropertyInfo;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.impl.AgentState;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.ICustomComparator;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class holding the state and the lifecycle of a pivot.
 */
public class ActivePivotBase {

	/** Class logger */
	static final Logger LOGGER = MessagesCore.getLogger(ActivePivotBase.class);
	/** Current version of a generated ActivePivot */
	public static final String VERSION = "5.5.10"; //$NON-NLS-1$
	/** Waiting duration for pending notifications to finish when stopping */
	protected static final long STOP_WAIT_DURATION = 100000L;

    /** Indicates whether a valid license was found or not. */
    protected final boolean licenseValid;

	/** The id of this pivot */
	protected final String id;

	/** The properties used at this pivot initialization */
	protected Properties properties;

	/** The {@link IAgent} state */
	protected final AgentState status = new AgentState();

	/** Set of supported {@link IQuery} */
	protected final Set<String> supportedQueries;

	/** Definition of this pivot */
	protected IActivePivotDescription description;

	/** Context shared across the pivot. */
	protected IActivePivotContext context;
	/** The datastore */
    protected final IFilteredDatastoreSelectionSession datastore;

	/**The source mapping associated to the datastore*/
	protected final IActivePivotSchemaSourceMapping<?> sourceMapping;

	/** The cube. */
	protected IMultiVersionCube cube;

	/**
	 * Created during doInit and null before it.
	 */
	protected ISecurityFacade securityFacade;

	/** The multi-versioned pivot associated with this pivot. */
	protected MultiVersionActivePivot mvPivot;

	/** Aggregate query engine */
	protected IAggregatesContinuousQueryEngine continuousQueryEngine;

	/** Drillthrough query engine */
	protected IDrillthroughContinuousQueryEngine drillthroughQueryEngine;

	/** Registered {@link IContinuousQuery} */
	protected final Map<String, IContinuousQuery<?, ?>> subscriptions = new HashMap<>();

	/** Read/Write locks for {@link #subscriptions} */
	protected final ReadWriteLock subscriptionsRWlock = new ReentrantReadWriteLock();

	/** Solver of the missing locations in a location collection*/
	protected IMissingLocationsSolver missingLocationsSolver;

	/** The {@link IQuery} execution agent */
	protected final IActivePivotQueryExecutor queryExecutor;

    /**
     * Set by initializeCube from the cube's hierarchies.
     */
    protected ILocationConverterFactory locationConverterFactory;

	/** The start time of the last executed query */
	protected volatile long lastQueryStartTime = System.currentTimeMillis();

	/** The lock used for rebuilds */
	protected final Semaphore rebuildLock = new Semaphore(1);

	/** A flag to indicate if the execution planning has to be printed to a log. */
	protected volatile boolean executionPlanPrint = false;
	/** A flag to indicate if the execution timings have to be printed to a log. */
	protected volatile boolean executionTimingPrint = false;

	/**
	 * Constructor using the source mapping of the given datastore.
	 *
	 * @param id the id of this pivot
	 * @param description the definition of this pivot
	 * @param datastore the datastore
	 */
	public ActivePivotBase(String id, IActivePivotDescription description, IFilteredDatastoreSelectionSession datastore) {
		// A null datastore yields a null source mapping, which later switches field lookups to
		// record formats built from the description. Otherwise the datastore's selection mapping
		// must be an IActivePivotSchemaSourceMapping.
		this(id, description, datastore, datastore != null
				? (IActivePivotSchemaSourceMapping<?>) datastore.getSelectionMapping()
				: null);
	}


	/**
	 * Constructor with an explicit source mapping.
	 *
	 * @param id the id of this pivot
	 * @param description the definition of this pivot
	 * @param datastore the datastore
	 * @param sourceMapping the {@link IActivePivotSchemaSourceMapping} associated to the datastore
	 */
	protected ActivePivotBase(
			String id,
			IActivePivotDescription description,
			IFilteredDatastoreSelectionSession datastore,
			IActivePivotSchemaSourceMapping<?> sourceMapping) {

        // We check the license at the beginning of the pivot's life
        this.licenseValid = Licensing.checkLicence();
		// Setting id
		if (id.contains("/")) //$NON-NLS-1$
			throw new IllegalArgumentException("The id of a pivot cannot contain '/' :" + id); //$NON-NLS-1$
		this.id = id;
		this.description = description;
		// This runs before datastore and sourceMapping are assigned, so an override must not read
		// those fields.
		this.supportedQueries = computeSupportedQueryTypes();
		this.datastore = datastore;
		this.sourceMapping = sourceMapping;
		// description must be non-null. Its query executor definition selects the executor plugin.
		this.queryExecutor = Registry.createExtendedPluginValue(
				IActivePivotQueryExecutor.class,
				description.getQueryExecutor().getPluginKey());
	}

	/** Sets the multi-versioned pivot associated with this pivot and creates the context. */
	public void setMvPivot(MultiVersionActivePivot mvPivot) {
		// This must be called before init. doInit and buildAggregateProvider use both mvPivot and
		// the context created here. Each call replaces the context with a new one.
		this.mvPivot = mvPivot;
		this.context = createContext(mvPivot);
	}

	public String getId() {
		return id;
	}

	/**
	 * @return The key of the {@link IContext} plugin to
	 *         use when building the context.
	 */
	protected Object getContextPluginKey() {
		return "ActivePivot";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "ActivePivot NEXT [" + id + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IActivePivotContext getContext() {
		return this.context;
	}

	/**
	 * @return a {@link Set} including those {@link IQuery} types for which a plugin is created.
	 *         This method is called once from the constructor.
	 */
	protected Set<String> computeSupportedQueryTypes() {
		Set<String> supportedQueries = new HashSet<>();
		IExtendedPlugin<IQuery> queryPlugin = Registry.getExtendedPlugin(IQuery.class);
		// Iterate over query plugins
		for (Object key : queryPlugin.keys()) {
			@SuppressWarnings("rawtypes")
			IFactoryValue<IQuery> factoryValue = queryPlugin.valueOf(key);
			try {
				// Optimistically assume that the query implementation works, unless proven otherwise
				final Class<?> implementationClass = factoryValue.getImplementationClass();
				// Only implementations from the pivot query package are probed. One instance is
				// created and then discarded, and any exception leaves that type unsupported.
				if (implementationClass.getCanonicalName().startsWith("com.syvirel.biz.pivot.query")) {
					// This is an ActivePivot query, create it and save it as reference
					IQuery< ? > query = factoryValue.create();
					if (query != null) {
						// If no exception was thrown and a non-null instance was created, consider that this query is supported.
						supportedQueries.add(key.toString());
					}
				}
			} catch (Exception e) {
				// A query type whose creation fails is not considered supported
				LOGGER.log(
						Level.WARNING,
						"Could not validate support for ActivePivot queries defined by " + factoryValue,
						e);
			}
		}
		// The set is built once and cannot be modified.
		return Collections.unmodifiableSet(supportedQueries);
	}

	/**
	 * Builds a new {@link IMultiVersionGlobalAggregateProvider} based on the {@link IAggregateProviderDefinition}.
	 *
	 * @param definition the {@link IAggregateProviderDefinition} to use to build the provider
	 * @param hierarchies the list of {@link IMultiVersionHierarchy} to use to build the provider
	 * @param fieldMap the map of {@link IField} to use to build the provider
	 * @return the resulting {@link IMultiVersionGlobalAggregateProvider}
	 * @throws AgentException if an error occurred
	 */
	protected IMultiVersionGlobalAggregateProvider buildAggregateProvider(
			IAggregateProviderDefinition definition,
			 List<IMultiVersionHierarchy> hierarchies,
			 Map<String, IField> fieldMap) throws AgentException {

		// Create hierarchical mapping
		final IHierarchicalMapping hierarchicalMapping;
		final IDatastoreSelectionSession datastore = this.datastore;
		if (datastore == null) {
			// Without a datastore the mapping knows only the hierarchies, with no field
			// expressions and no field map.
			hierarchicalMapping = new HierarchicalMapping(hierarchies);
		} else {
			hierarchicalMapping = new HierarchicalMapping(
					hierarchies,
					datastore.getFieldExpressions(),
					fieldMap);
		}
		// Create the aggregate provider
		IMultiVersionGlobalAggregateProvider provider = Registry.createExtendedPluginValue(
				IMultiVersionGlobalAggregateProvider.class,
				definition.getPluginKey(),
				hierarchicalMapping,
				hierarchies,
				definition,
				null, // No listener
				this.datastore);
		// The provider shares the pivot's context, so setMvPivot must have run first.
		provider.setContext(context);

		return provider;
	}

	/**
	 * @return set of {@link IQuery} as {@link String} supported by this {@code ActiverPivot}
	 */
	public Set<String> getSupportedQueries() {
		return supportedQueries;
	}

	/**
	 * @return {@link Properties}
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @return {@link IActivePivotQueryExecutor}
	 */
	public IActivePivotQueryExecutor getQueryExecutor() {
		return queryExecutor;
	}

	public IAgent.State getStatus() {
		return status.getState();
	}

	public ActivePivotVersion init(Properties props) throws AgentException {
		// The one-element array lets the anonymous transition hand the version back, since it can
		// only capture effectively final locals. Null props become an empty Properties.
		final ActivePivotVersion[] versionRef = new ActivePivotVersion[1];

		// Implementation of transition from NONE to INIT
		status.transitionState(
				new IAgent.ITransition() {
					/** {@inheritDoc} */
					@Override
					public void run(IAgent.State fromState, IAgent.State toState) throws AgentException {
						// Initializing internal properties
						properties = props == null ?
								new Properties() :
								props;
						versionRef[0] = doInit();
					}
				},
				IAgent.State.INIT,
				IAgent.State.NONE);

		return versionRef[0];
	}

	public void start() throws AgentException {
		// Implementation of transition from INIT to STARTED
		status.transitionState(
				new IAgent.ITransition() {
					/** {@inheritDoc} */
					@Override
					public void run(IAgent.State fromState, IAgent.State toState) throws AgentException {
						doStart();
					}
				},
				IAgent.State.STARTED,
				IAgent.State.INIT);

	}

	public void stop() throws AgentException {
		// Implementation of transition from STARTED to STOPPED
		status.transitionState(
				new IAgent.ITransition() {
					/** {@inheritDoc} */
					@Override
					public void run(IAgent.State fromState, IAgent.State toState) throws AgentException {
						doStop();
					}
				},
				IAgent.State.STOPPED,
				IAgent.State.STARTED);

	}

	protected ActivePivotVersion doInit() throws AgentException {
		// Validation sits outside the try, so its exceptions reach the caller unwrapped. Any
		// exception thrown below is wrapped in an AgentException that carries the pivot id.
		description.validate(this.getId());
		// Shared context values are set before any engine, provider or cube is built. The later
		// steps all receive mvPivot, so they rely on setMvPivot having run.
		try {

			// Flag shared contexts
			initializeSharedContexts();

			// AggregatesContinuousQueryEngine
			IPluginDefinition cqeDef = description.getAggregatesContinuousQueryEngine();
			IFactoryValue<IAggregatesContinuousQueryEngine> cqeFactory = Registry
					.getExtendedPlugin(IAggregatesContinuousQueryEngine.class)
					.valueOf(cqeDef.getPluginKey());
			continuousQueryEngine = cqeFactory.create(mvPivot);

			// This builds the cube and then the first version. The drillthrough engine,
			// missing-locations solver and security facade are only created if it succeeds.
			final ActivePivotVersion firstVersion = initializeFirstVersion(mvPivot);

			drillthroughQueryEngine = createRegisterDrillthroughEngine(mvPivot);

			missingLocationsSolver = new MissingLocationsSolver(mvPivot);

			// Creating security facade
			securityFacade = Registry.create(ISecurityFacade.class);

			return firstVersion;

		} catch (Exception e) {
			throw new AgentException(
					e,
					"activepivot-core",
					"EXC_PIVOT_INIT",
					new Object[]{id});
		}
	}

	/**
	 * This method creates the cube and the pivot's first version.
	 * 
	 * @return the first version of ActivePivot
	 */
	protected ActivePivotVersion initializeFirstVersion(MultiVersionActivePivot mvPivot) throws QuartetException {
		// Initializing cubes
		initializeCube(null);
		
		// Creating the first version
		final ActivePivotVersion newV = mvPivot.createVersion(Epoch.INITIAL_EPOCH, null);
		
		// Marking it as the oldest version
		newV.markAsOldestVersion();
		return newV;
	}

	/**
	 * Creates the pivot's internal shared {@link IContext}.
	 *
	 * @param mvPivot MV surrogate of the created pivot.
	 *
	 * @return the created {@link IActivePivotContext}.
	 */
	protected IActivePivotContext createContext(MultiVersionActivePivot mvPivot) {

		final IFactoryValue<IContext> factory = Registry.getExtendedPlugin(IContext.class)
				.valueOf(getContextPluginKey());

		return (IActivePivotContext) factory.create(mvPivot);
	}

	protected void doStart() throws AgentException {
		// The licence is enforced here on start, not at construction or init.
		assertValidLicense();
	}

	protected void doStop() throws AgentException {
		try {
			// Pending notifications are awaited, up to STOP_WAIT_DURATION, before the continuous
			// queries are unregistered.
			mvPivot.awaitNotifications(STOP_WAIT_DURATION);
			unregisterAllContinuousQueries();

			// discarding cube
			cube = null;

			// releasing measurement of history of datastore associated with given pivot
			if (this.datastore != null) {
				// The epoch manager's history is released under this pivot's id.
				this.datastore.getDatastore().getEpochManager().releaseHistory(this.id);
			}

		} catch (Exception e) {
			throw new AgentException(e);
		}
	}

	public IMultiVersionCube getCube() {
		return this.cube;
	}

	protected MultiVersionActivePivot getMvPivot() {
		return mvPivot;
	}

	public IAggregatesContinuousQueryEngine getAggregatesContinuousQueryEngine() {
		return continuousQueryEngine;
	}

	public IDrillthroughContinuousQueryEngine getDrillthroughContinuousQueryEngine() {
		return drillthroughQueryEngine;
	}

	@SuppressWarnings("unchecked")
	public <ResultType, UpdateType extends IContinuousQueryUpdate<ResultType>> IContinuousQuery<ResultType, UpdateType> registerContinuousQuery(
			String queryName,
			IQuery<ResultType> query,
			Properties properties,
			Collection<? extends IContinuousQueryListener<ResultType, UpdateType>> listeners)
					throws UnsupportedQueryException, QueryException {
		// Null arguments are rejected before the type check below dereferences the query.
		if (null == queryName || query == null)
			throw new UnsupportedQueryException(query, "composer", "EXC_CONTINUOUS_QUERY_NULL_PARAMETERS");

		// Only types that passed the probe in computeSupportedQueryTypes are accepted.
		if (!this.getSupportedQueries().contains(query.getType()))
			throw new QueryException(
					query,
					"composer",
					"EXC_UNSUPPORTEDQUERY",
					new Object[]{query.getType(), getSupportedQueries()});

		// Continuous queries cannot be registered on a fixed epoch
		final IAsOfEpoch asOfEpoch = this.context.get(IAsOfEpoch.class);
		// A shared AsOfEpoch pins queries to one epoch, which rules out continuous queries.
		if (null != asOfEpoch) {
			throw new QueryException(
					query,
					"activepivot-core",
					"EXC_CONTINUOUS_QUERY_ON_FIXED_EPOCH",
					asOfEpoch);
		}

		// process this procedure in scope of lock for subscriptions map
		// as we need to have an atomic updating of it
		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			// The write lock is held from this name check until the put below, so two
			// registrations under one name cannot both pass. Because the lock also covers init and
			// start, registrations run one at a time.
			if (this.subscriptions.containsKey(queryName)) {
				// subscription with this name was already done,
				// the query is neither started nor registered
				throw new UnsupportedQueryException(
						query,
						"composer",
						"EXC_CONTINUOUS_QUERY_SAME_NAME",
						new Object[]{queryName});
			}

			IFactoryValue<IContinuousQuery> factoryValue = Registry.getExtendedPlugin(IContinuousQuery.class).valueOf(query.getType());
			if (factoryValue == null) {
				throw new QueryException(
						query,
						"composer",
						"EXC_UNSUPPORTED_CONTINUOUS_QUERY", new Object[]{query.getType(), IContinuousQuery.class.getName()});
			}

			final IContinuousQuery<ResultType, UpdateType> continuousQuery =
					factoryValue.create(queryName, query, this.mvPivot, datastore);
			if (listeners != null) {
				// Listeners are attached before the query is initialized and started.
				for (final IContinuousQueryListener<ResultType, UpdateType> listener : listeners) {
					continuousQuery.addListener(listener);
				}
			}

			// A query whose init or start throws is never put into the map, so its name stays free
			// for another attempt.
			try {
				continuousQuery.init(properties);
				continuousQuery.start();
			}
			catch (final Exception e) {
				throw new QueryException(
						query,
						e,
						"composer",
						"EXC_CONTINUOUS_QUERY_REGISTRATION",
						new Object[]{queryName});
			}

			// on this step continuous query is initialized and started;
			// it is quite ok to propagate changes in subscriptions map,
			// and release the lock
			this.subscriptions.put(queryName, continuousQuery);
			return continuousQuery;

		} finally {
			// release lock in any case
			lock.unlock();
		}
	}

	public Set<String> registeredContinuousQueryNames() {
		final Lock lock = this.subscriptionsRWlock.readLock();
		lock.lock();
		try {
			return new HashSet<>(this.subscriptions.keySet());
		}
		finally {
			lock.unlock();
		}
	}

	public IContinuousQuery<?, ?> getContinuousQuery(String queryName) {
		final Lock lock = this.subscriptionsRWlock.readLock();
		lock.lock();
		try {
			return this.subscriptions.get(queryName);
		}
		finally {
			lock.unlock();
		}
	}

	public void unregisterAllContinuousQueries() {
		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			for (final IContinuousQuery<?, ?> cQuery : subscriptions.values()) {
				// A failing stop is logged and the loop goes on. The map is cleared afterwards in
				// every case.
				try {
					if (cQuery != null) {
						// if already stopped, we just remove it from register
						final IAgent.State status = cQuery.getStatus();
						if (status == IAgent.State.STARTED || status == IAgent.State.PAUSED) {
							cQuery.stop();
						}
					}
				} catch (final AgentException e) {
					LOGGER.log(Level.SEVERE, MessageUtil.formMessage("composer", "EXC_CONTINUOUSQUERY_STOP", new Object[]{cQuery.getName()}), e);
				}
			}
			// Clean up the stopped agents
			subscriptions.clear();
		} finally {
			lock.unlock();
		}
	}

	public void unregisterContinuousQuery(String queryName) {
		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			// The entry is removed before stopping, so the name is freed even when stop fails. An
			// unknown name does nothing. Queries that are neither STARTED nor PAUSED are dropped
			// without a stop call.
			final IContinuousQuery<?, ?> cQuery = subscriptions.remove(queryName);
			if (cQuery != null) {
				// if already stopped, we just remove it from register
				final IAgent.State status = cQuery.getStatus();
				if (status == IAgent.State.STARTED || status == IAgent.State.PAUSED) {
					cQuery.stop();
				}
			}
		} catch (final AgentException e) {
			LOGGER.log(Level.SEVERE, MessageUtil.formMessage("composer", "EXC_CONTINUOUSQUERY_STOP", queryName), e);
		} finally {
			lock.unlock();
		}
	}

	protected IDrillthroughContinuousQueryEngine createRegisterDrillthroughEngine(MultiVersionActivePivot mvPivot) {
		return new DrillthroughContinuousQueryEngine(mvPivot);
	}

	/**
	 * Initializes the {@link IActivePivotContext}.
	 *
	 * @throws AgentException if an error occurred
	 */
	protected void initializeSharedContexts() throws AgentException {

		// The first invalid value throws and ends the loop, and the values set before it stay
		// shared. A runtime exception from validation surfaces from doInit wrapped in an
		// AgentException.
		for (final IContextValue cv : description.getSharedContexts().getValues()) {

			// Validate the context object right away so that errors in the configuration
			// show up as soon as possible.
			validateContextValue(cv);

			@SuppressWarnings("unchecked")
			final Class<IContextValue> contextInterface = (Class<IContextValue>) cv.getContextInterface();

			context.setShared(contextInterface, cv);
		}
	}

	/**
	 * Tests the context value's correctness and potentially warns on wrong configurations.
	 *
	 * @param cv Context value to validate
     */
	protected void validateContextValue(IContextValue cv) {
		// Only drillthrough properties are checked, and only when a datastore exists to list the
		// native fields.
		if (cv instanceof IDrillthroughProperties && this.datastore != null) {
			final IDrillthroughProperties dp = (IDrillthroughProperties) cv;

			// All fields in the datastore are available
			@SuppressWarnings("unchecked")
			final List<String> nativeFields =
					CompositeSelection.toFieldNames(((ISelection) this.datastore.getSelectionMapping().getFactSource()).getFields());
			// Available columns start as the fact-source field names. Each calculated column name
			// is added once that column passes validation.
			final Set<String> availableColumns = new HashSet<>(nativeFields);

			if (dp.getCalculatedColumns() != null) {
				// Check if each calculated column is defined at most once
				final Map<String, ICalculatedDrillthroughColumnDescription> map = new HashMap<>();
				for (final ICalculatedDrillthroughColumnDescription plugin : dp.getCalculatedColumns()) {
					// All names are collected in a first pass so that the dependency check in the
					// second pass can resolve a calculated column that refers to one declared
					// later in the list. A repeated name is an error, whereas unknown hidden or
					// comparator columns below only log a warning.
					if (map.put(plugin.getName(), plugin) != null) {
						throw new QuartetRuntimeException(
								this.getClass().getName() + " --> The calculated column name: "
										+ plugin.getName() + " is already used in another calculated column.");
					}
				}
				// Validate and check dependencies of each calculated column
				for (final ICalculatedDrillthroughColumnDescription plugin : dp.getCalculatedColumns()) {
					plugin.validate();
					if (plugin.getUnderlyingFields() != null) {
						CalculatedDrillthroughColumnDescription.checkDependencies(
								plugin,
								map,
								nativeFields,
								new Stack<String>());
					}
					availableColumns.add(plugin.getName());
				}
			}

			if (dp.getCalculatedColumnSets() != null) {
				// Validate each column set.
				for (final ICalculatedDrillthroughColumnSetDescription plugin : dp.getCalculatedColumnSets()) {
					plugin.validate();
				}
			}


			logUnavailableFields(availableColumns, dp.getHiddenColumns(), "the hidden column ");
			if (dp.getHeadersComparator() instanceof ICustomComparator) {
				final ICustomComparator<String> comparator = (ICustomComparator<String>) dp.getHeadersComparator();
				logUnavailableFields(availableColumns, comparator.getFirstObjects(), "the drillthrough header comparator's first object ");
				logUnavailableFields(availableColumns, comparator.getLastObjects(), "the drillthrough header comparator's last object ");
			}
		}
	}

	/**
	 * Logs warnings when drillthrough columns names are wrong.
	 *
	 * @param available Available drillthrough column names
	 * @param toCheck Column names to validate
	 * @param component Component for which the columns are being validated
	 */
	private void logUnavailableFields(final Set<String> available, final Collection<String> toCheck, final String component) {
		if (toCheck != null) {
			for (final String column : toCheck) {
				if (!available.contains(column)) {
					LOGGER.warning("For pivot " + this.getId() + ", " + component + column +
							" is not present in the datastore selection nor in the postprocessed columns. " +
							"Available fields are " + available + ".");
				}
			}
		}
	}

	/**
	 * Initializes the internal data structures for {@link #cube}.
	 *
	 * @param mvDimensions A non-null value means that these dimensions must be used instead of creating new ones
	 * @throws QuartetException  Thrown on error while creating the Dimensions
	 */
	protected void initializeCube(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions) throws QuartetException {
				
		// A non-null list is used as given. Null builds fresh dimensions from the description.
		if (mvDimensions == null) {
			mvDimensions = new ArrayList<>();

			// Create dimensions
			createDimensions(mvDimensions);
		}

		// Create AggregateProvider
		List<IMultiVersionHierarchy> hierarchies = HierarchiesUtil.extractMvHierarchies(mvDimensions);
		// The provider must exist before the cube is created with it. Its hierarchical mapping is
		// pushed into the analysis hierarchies before the cube is created. The location converter
		// factory comes last because it reads the cube's hierarchies. Without a source mapping the
		// provider gets a null field map.
		IMultiVersionGlobalAggregateProvider provider = buildAggregateProvider(
				description.getAggregateProvider(),
				hierarchies,
				null != sourceMapping ? sourceMapping.getAccessors(sourceMapping.getFactSourceIndex()) : null);
		
		// Inject hierarchicalMapping in AnalysisHierarchies
		injectHierarchicalMappingInHierarchies(hierarchies, provider.getHierarchicalMapping());

		// Create cube
		cube = createCube(mvDimensions, provider);


		// create location converter factory
		locationConverterFactory = new LocationConverterFactory(cube.getHierarchies());
	}

	/**
	 * Injects the {@link IHierarchicalMapping} inside the {@link IMultiVersionHierarchy}s that implement
	 * {@link IAnalysisHierarchy}.
	 *
	 * @param hierarchies the hierarchies to inject the hierarchical mapping in
	 * @param mapping the hierarchical mapping
	 */
	protected void injectHierarchicalMappingInHierarchies(
			List<IMultiVersionHierarchy> hierarchies,
			IHierarchicalMapping mapping) {
		for (final IMultiVersionHierarchy hier : hierarchies) {
			if (hier instanceof IAnalysisHierarchy) {
				((IAnalysisHierarchy) hier).setHierarchicalMapping(mapping);
			}
		}
	}

	/**
	 * Create the multi-version cube of this pivot.
	 * 
	 * @param mvDimensions the multi-versioned dimensions that make up the cube.  
	 * 
	 * @param aggregateProvider an aggregation provider that retrieves aggregations in response to queries.
	 * 
	 * @return the created multi-versioned cube.
	 */
	protected IMultiVersionCube createCube(
			List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions,
			IMultiVersionGlobalAggregateProvider aggregateProvider) {

		final IDataFeedHolderFactory f;
		final IActivePivotSchemaSourceMapping<?> mapping = this.sourceMapping;
		if (null != mapping) {
			// Keys are source indexes and values are hierarchy ordinals, so one source may feed
			// several hierarchies.
			final IIntIntMultiMap<TIntList> feedToHierMapping = new IntIntArrayListMultiMap(-1);
			// Axis hierarchy ordinals start at 1 and keep counting across all dimensions in
			// description order, as createDimensions numbers them after the measure dimension, so
			// each ordinal passed here names the same hierarchy. With two dimensions of 2 and 3
			// hierarchies, the ordinals are 1 and 2, then 3, 4 and 5.
			int ordinal = 1;
			for (final IAxisDimensionDescription dim : this.description.getAxisDimensions().getValues()) {
				for (int i = 0, hierCnt = dim.getHierarchies().size(); i < hierCnt; i++, ordinal++) {
					feedToHierMapping.putValue(mapping.getHierarchySourceIndex(this.id, ordinal), ordinal);
				}
			}
			final TIntObjectMap<ICondition> feedConditions = new TIntObjectHashMap<>(mapping.getSourceCount());
			for (int i = 0; i < mapping.getSourceCount(); i++) {
				// The fact source takes the condition registered for this pivot id. Every other
				// source takes the condition of its own index.
				if (mapping.getFactSourceIndex() == i) {
					feedConditions.put(i, mapping.getCondition(this.id));
				} else {
					feedConditions.put(i, mapping.getCondition(i));
				}
			}

			f = new FeedHolderFactory(mvDimensions, aggregateProvider, mapping.getFactSourceIndex(), feedToHierMapping, feedConditions);
		} else {
			f = new FeedHolderFactory(mvDimensions, aggregateProvider);
		}

		return Registry.create(
				IMultiVersionCube.class,
				this.id,
				mvDimensions,
				aggregateProvider,
				f);
	}

	/**
	 * Creates the pivot's dimensions.
	 *
	 * @param mvDimensions the {@link IMultiVersionDimension} list to add the newly created
	 *            {@link IMultiVersionDimension} to
	 * @throws QuartetException  Thrown on error while creating the Dimensions
	 */
	protected void createDimensions(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions) throws QuartetException {

		// Create the measure dimension
		final IMultiVersionDimension<? extends IMeasureHierarchy> measureDimension = createMeasureDimension();
		// The measure dimension is always first in the list. Axis dimensions follow in description
		// order.
		mvDimensions.add(measureDimension);

		// Create the other dimensions, numbered after the measure dimension
		int hierarchyOrdinal = 1;
		// Dimension ordinals also start at 1, but hierarchy ordinals keep counting across
		// dimensions instead of restarting for each one.
		int dimensionOrdinal = 1;

		for (IAxisDimensionDescription axisDimensionDescription : description.getAxisDimensions().getValues()) {

			IDimensionInfo dimensionInfo = new DimensionInfo(
					axisDimensionDescription.getName(),
					axisDimensionDescription.getProperties(),
					dimensionOrdinal++,
					AxisDimensionDescription.splitDimensionMeasureGroups(
							axisDimensionDescription.getMeasureGroups()),
					HierarchiesUtil.visibility(axisDimensionDescription),
					axisDimensionDescription.getDimensionType());

			// Create all axis hierarchies
			List<IMultiVersionAxisHierarchy> hierarchies = new ArrayList<>();

			for (IAxisHierarchyDescription axisHierarchyDescription : axisDimensionDescription.getHierarchies()) {
				hierarchies.add(createAxisHierarchy(axisHierarchyDescription, dimensionInfo, hierarchyOrdinal++));
			}

			IMultiVersionDimension<? extends IMultiVersionHierarchy> axisDimension = createAxisDimension(
					hierarchies, dimensionInfo, axisDimensionDescription.getDefaultHierarchyIndex());
			mvDimensions.add(axisDimension);
		}
	}

	/**
	 * @param hierarchies the hierarchies of the dimension
	 * @param dimensionInfo the info of the dimension
	 * @param defaultHierarchyIndex the index of the default hierarchy
	 * @return {@link IMultiVersionDimension} of {@link IMultiVersionAxisHierarchy}s
	 */
	protected IMultiVersionDimension<? extends IMultiVersionHierarchy> createAxisDimension(
			List<IMultiVersionAxisHierarchy> hierarchies, IDimensionInfo dimensionInfo, int defaultHierarchyIndex) {
		return new MultiVersionAxisDimension(hierarchies, dimensionInfo, defaultHierarchyIndex);
	}

	/**
	 * @return {@link IMultiVersionDimension} of {@link IMeasureHierarchy}
	 * @throws QuartetException  Thrown on error while creating the Measure Dimension
	 */
	protected IMultiVersionDimension<? extends IMeasureHierarchy> createMeasureDimension() throws QuartetException {

		IDimensionInfo measureDimensionInfo = HierarchiesUtil.buildMeasureDimensionInfo();
		IHierarchyInfo measureHierarchyInfo = HierarchiesUtil.buildMeasureHierarchyInfo(measureDimensionInfo);

		final Map<String, IField> fieldMap = null != this.sourceMapping ? this.sourceMapping.getAccessors(this.sourceMapping.getFactSourceIndex())
				: null;

		// Now build the fieldMap for native measures.
		Map<String, IField> nativeFieldMap = new HashMap<>();
		IProperty nativeMeasureProperty = new Property("NativeMeasureMember");
		nativeFieldMap.put("contributors.COUNT", new Field<>(nativeMeasureProperty, Types.TYPE_LONG));
		nativeFieldMap.put("update.TIMESTAMP", new Field<>(nativeMeasureProperty, Types.TYPE_OBJECT));

		// Create native & aggregated MeasureMembers
		List<IMeasureMember> measureMembers = new ArrayList<>();

		// Fill the list of MeasureMembers
		for (IAggregatedMeasureDescription measureDescription : description.getMeasuresDescription().getAggregatedMeasuresDescription()) {
			final int fieldDataType;
			final IProperty property;

			// Native measures are matched by measure name, other measures by field name. When both
			// a native field and a source field exist, the native one wins and a warning is
			// logged.
			IField nativeField = nativeFieldMap.get(measureDescription.getName());
			if (fieldMap != null) {
				IField field = fieldMap.get(measureDescription.getFieldName());
				if (nativeField != null) {
					if (field != null) {
						LOGGER.warning(field.toString() + " is a native field, user-defined field has been overriden.");
					}
					field = nativeField;
				}
				// If neither name finds a field, the build fails with an error that lists the
				// available field names.
				if (field == null) {
					// No native field, that's an error
					throw new QuartetException("activepivot-core", "EXC_MEASURE_PROPERTY", new Object[]{
							measureDescription.getName(), measureDescription.getFieldName(), fieldMap.keySet().toString()});
				} else {
					property = field.getProperty();
					fieldDataType = field.getDataType();
				}
			} else if (nativeField != null) {
				property = nativeField.getProperty();
				fieldDataType = nativeField.getDataType();
			} else{
				// fieldMap null and no native field: build the property from the record format
				final PropertiesRecordFormat arbitraryRecordFormat = HierarchiesUtil.createPropertiesRecordFormat(description);
				// With no source mapping and no native field, the measure reads the record at the
				// position of its field name in a record format built from the description.
				// List.indexOf gives -1 when the name is absent. The type is then Object.
				property = new RecordProperty(
						measureDescription.getName(),
						arbitraryRecordFormat.getFieldNames().indexOf(measureDescription.getFieldName()),
						IRecordReader.class);
				fieldDataType = Types.TYPE_OBJECT;
			}
			final String aggregationFunctionKey = measureDescription.getPreProcessedAggregation();

			// Retrieve the aggregation function plugin
			IAggregationFunction aggregationFunction = Registry.getPlugin(IAggregationFunction.class).valueOf(
					aggregationFunctionKey);

			// An unknown aggregation function key fails the whole measure dimension build.
			if (aggregationFunction == null) {
				throw new AgentException("activepivot-core", "EXC_DEF_UNKNOWN_AGGFUN", new Object[]{
						measureDescription.getName(), aggregationFunctionKey});
			}

			final int measureDataType = Types.undictionarize(fieldDataType);
			final IAggregatedMeasure<?, ?> aggregatedMeasure = Registry.create(IAggregatedMeasure.class,
					measureDescription.getFieldName(),
					measureDescription.getName(),
					measureDataType,
					aggregationFunction,
					property,
					measureDescription.getFolder(),
					measureDescription.getGroup(),
					measureDescription.isVisible());

			// Register the properties
			aggregatedMeasure.setProperties(measureDescription.getProperties());

			measureMembers.add(aggregatedMeasure);
		}

		// Add the native measures
		for (INativeMeasureDescription nativeMeasureDesc : description.getMeasuresDescription().getNativeMeasures()) {
			ALevel.ConstantProperty property = new ALevel.ConstantProperty("NativeMeasureMember", "NativeMeasureMember");
			// Only these two native names produce members. Any other native measure description is
			// skipped.
			if ("contributors.COUNT".equals(nativeMeasureDesc.getName())) {
				measureMembers.add(new ContributorsCountMeasure(property, nativeMeasureDesc));
			} else if ("update.TIMESTAMP".equals(nativeMeasureDesc.getName())) {
				measureMembers.add(new UpdateTimestampMeasure(property, nativeMeasureDesc));
			}
		}

		// Add the PostProcessedMeasure
		List<IPostProcessorDescription> postProcessors = description.getMeasuresDescription().getPostProcessorsDescription();
		// A null post-processor list adds nothing. Null properties become an empty Properties.
		if (postProcessors != null) {
			for (IPostProcessorDescription postProcessedAggregationDefinition : postProcessors) {

				Properties postProcessorProperties = postProcessedAggregationDefinition.getProperties() == null ?
						new Properties() :
						postProcessedAggregationDefinition.getProperties();

				// Create the post-processed measure
				final IPostProcessedMeasure<?> postProcessedMeasure = Registry.create(IPostProcessedMeasure.class,
																					  postProcessedAggregationDefinition.getName(),
																					  postProcessedAggregationDefinition.getPluginKey(),
																					  postProcessedAggregationDefinition.getFolder(),
																					  postProcessedAggregationDefinition.getGroup(),
                                                                                      postProcessedAggregationDefinition.isVisible());
				postProcessedMeasure.setProperties(postProcessorProperties);
				measureMembers.add(postProcessedMeasure);
			}
		}

		// Members are ordered as aggregated measures, then native measures, then post-processed
		// measures.
		return createMultiVersionMeasureDimension(measureHierarchyInfo, measureMembers, measureDimensionInfo);
	}

	/**
	 *
	 * @param measureHierarchyInfo the info of the measure hierarchy
	 * @param measureMembers the measures of the hierarchy
	 * @param measureDimensionInfo the info of the measure dimension
	 * @return {@link IMultiVersionDimension} of {@link IMeasureHierarchy}
	 */
	protected IMultiVersionDimension<? extends IMeasureHierarchy> createMultiVersionMeasureDimension(
			IHierarchyInfo measureHierarchyInfo,
			Collection<? extends IMeasureMember> measureMembers,
			IDimensionInfo measureDimensionInfo) {
		// Create the in-version objects.
		final IMeasureHierarchy mh = Registry.create(
				IMeasureHierarchy.class,
				measureHierarchyInfo,
				measureMembers);

		// create the multi-versioned counterparts.
		final IMultiVersionMeasureHierarchy mvh = Registry.create(
				IMultiVersionMeasureHierarchy.class,
				mh);
		return new MultiVersionMeasureDimension(
				Collections.singletonList(mvh),
				measureDimensionInfo);
	}

	/**
	 * @param ordinal the hierarchy ordinal
	 * @return {@link Map} from {@link String} to {@link IField}
	 * @throws QuartetException if no source is mapped to the hierarchy
	 */
	protected Map<String, IField> getFieldMap(int ordinal)
			throws QuartetException {
		int sourceIndex = sourceMapping.getHierarchySourceIndex(id, ordinal);

		// A negative source index means no source feeds this hierarchy ordinal. sourceMapping must
		// be non-null, and createAxisHierarchy only calls this when it is.
		if (sourceIndex >= 0) {
			return sourceMapping.getAccessors(sourceIndex);
		} else {
			throw new QuartetException("Could not retrieve the fieldMap for the hierarchy ordinal " + ordinal);
		}
	}

	/**
	 * @param axisHierarchyDescription the description of the hierarchy
	 * @param dimensionInfo the info of the dimension of the hierarchy
	 * @param ordinal the hierarchy ordinal
	 * @return {@link IMultiVersionAxisHierarchy}
	 * @throws QuartetException
	 */
	protected IMultiVersionAxisHierarchy createAxisHierarchy(IAxisHierarchyDescription axisHierarchyDescription,
			IDimensionInfo dimensionInfo, int ordinal) throws QuartetException {

		final String pluginKey = axisHierarchyDescription.getPluginKey();

		Map<String, IField> fieldMap = null;

		// Retrieve id(s) for native fields
		if (null != sourceMapping) {
			fieldMap = getFieldMap(ordinal);
		}

		// Create hierarchy info for the axis hierarchy
		IHierarchyInfo axisHierarchyInfo = new HierarchyInfo(
				axisHierarchyDescription.getName(),
				axisHierarchyDescription.getProperties(),
				ordinal,
				axisHierarchyDescription.getFolder(),
				axisHierarchyDescription.isVisible(),
				dimensionInfo);
		// The assert only runs when assertions are enabled. Otherwise a null value fails when it
		// is unboxed at the all-member check below.
		assert axisHierarchyDescription.isAllMembersEnabled() != null : "HierarchyDescription.isAllbersEnabled should not be null " + axisHierarchyDescription;

		IMultiVersionHierarchy hierarchy;
		if (pluginKey.equals("Axis")) { //$NON-NLS-1$
			final List<ILevelInfo> levels;
			// Creating a level info for each level description
			int levelOrdinal = 0;
			levels = new ArrayList<>();
			// Add allMember if it exists
			if (axisHierarchyDescription.isAllMembersEnabled()) {
			    // The all-member level takes ordinal 0 and pushes the described levels up by one.
			    // With it enabled and levels A and B, the ordinals are 0, 1 and 2. Without it, A
			    // and B get 0 and 1.
			    final ILevelInfo allmemberlevelInfo = HierarchiesUtil.buildAllMemberLevelInfo(axisHierarchyInfo, levelOrdinal++);
			    levels.add(allmemberlevelInfo);
			}

			// Check that the hierarchy is linked to the baseStore
			final boolean isLinkedToBaseStore = isLinkedToBaseStore(axisHierarchyDescription);

			// getting properties or create a new properties for each level
			for (IAxisLevelDescription axisLevelDescription : axisHierarchyDescription.getLevels()) {

				final IField field;
				if (fieldMap != null) {

					// Pick the field name of the level
					final String fieldName;
					// Hierarchies on the base store use the level's property name. Hierarchies on
					// an isolated store use the level's fieldName property.
					if (isLinkedToBaseStore) {
						fieldName = axisLevelDescription.getPropertyName();
					} else {
						// Isolated store hierarchy: the fieldName property gives the matching field name
						fieldName = axisLevelDescription.getProperties().getProperty("fieldName");
					}
					field = fieldMap.get(fieldName);

					if (field == null) {
						throw new QuartetException(
								"activepivot-core", "EXC_LEVEL_PROPERTY",
								new Object[]{
									axisLevelDescription.getLevelName(),
									axisLevelDescription.getPropertyName(),
									fieldMap.keySet().toString()});
					}
				} else {
					// Without a field map, the level reads the record at its level name's position
					// in a record format built from the description and uses that format's
					// default. indexOf gives -1 for an unknown name.
					final PropertiesRecordFormat propertiesRecordFormat = HierarchiesUtil.createPropertiesRecordFormat(description);
					final int fieldId = propertiesRecordFormat.getFieldNames().indexOf(axisLevelDescription.getLevelName());
					field = new Field<>(
							new RecordProperty(axisLevelDescription.getLevelName(), fieldId, IRecordReader.class),
							Types.TYPE_OBJECT,
							propertiesRecordFormat.getDefault(fieldId));
				}

				// Apply a comparator on each level
				IComparator<?> comparator =
						DefinitionUtil.generateComparator(axisLevelDescription.getComparator());

				// Create Level info on each level
				ILevelInfo axisLevelInfo = new LevelInfo(
						axisLevelDescription.getLevelName(),
						axisLevelDescription.getProperties(),
						levelOrdinal++,
						field,
						comparator,
						isLinkedToBaseStore ? ILevelInfo.ClassificationType.STANDARD : ILevelInfo.ClassificationType.FACTLESS_ON_ISOLATED_STORE,
								axisLevelDescription.getLevelType(),
						convertToIntrospectingProperty(axisLevelDescription.getMemberProperties()),
						axisHierarchyInfo);

				levels.add(axisLevelInfo);
			}

			hierarchy = (IMultiVersionHierarchy) Registry.getExtendedPlugin(IMultiVersionHierarchy.class).valueOf("Axis").create(axisHierarchyInfo, levels); //$NON-NLS-1$
		} else {
			// Other plugin keys build an analysis hierarchy
			axisHierarchyInfo = new AnalysisHierarchyInfo(
					axisHierarchyDescription.getName(),
					axisHierarchyDescription.getProperties(),
					ordinal,
					axisHierarchyDescription.getFolder(),
					axisHierarchyDescription.isVisible(),
					axisHierarchyDescription.isAllMembersEnabled(),
					dimensionInfo);

			// Any other plugin key builds an analysis hierarchy whose info carries the all-member
			// flag. An unregistered key is an error.
			IFactoryValue<IMultiVersionHierarchy> factoryValue = Registry.getExtendedPlugin(IMultiVersionHierarchy.class).valueOf(pluginKey);
			if (factoryValue == null) {
				throw new QuartetException(
						"activepivot-core", "EXC_DEF_UNKNOWN_HIERARCHY",
						new Object[]{axisHierarchyDescription.getPluginKey()});
			}
			hierarchy = factoryValue.create(axisHierarchyInfo);
		}

		if (hierarchy instanceof IDatastoreAware) {
			((IDatastoreAware) hierarchy).setDatastoreSession(datastore);
		}

		// The field map, which is null without a source mapping, must be set before init is
		// called.
		if (hierarchy instanceof IAnalysisHierarchy) {
			// give the hierarchy its field map
			((IAnalysisHierarchy) hierarchy).setFieldMap(fieldMap);

			// finally: init the hierarchy
			((IAnalysisHierarchy) hierarchy).init();
		}

		// The cast throws ClassCastException if the plugin built a hierarchy that is not an axis
		// hierarchy.
		return (IMultiVersionAxisHierarchy) hierarchy;
	}

    /**
     * @param axisHierarchyDescription The description of the axis hierarchy
     * @return true if the given hierarchy comes from a base store
     */
    protected boolean isLinkedToBaseStore(IAxisHierarchyDescription axisHierarchyDescription) {
        // Without a datastore, every hierarchy counts as linked to the base store.
        if (datastore == null) {
            // No store at all, all the hierarchies should then be linked to baseStore
            return true;
        } else {
            // We have a datastore, so test the isLinkedToBaseStore method
            return ActivePivotSchemaBuilder.isLinkedToBaseStore(
                    datastore.getBaseStoreMetadata().getName(),
                    axisHierarchyDescription);
        }
    }

	/**
	 * Build map of member properties as properties or fields (properties that are used for on-the-fly custom properties creation).
	 * 
	 * @param memberProperties a list of property descriptions to convert.
	 * @return a map of property names to property objects.
	 */
	protected Map<String, IProperty> convertToIntrospectingProperty(List<IPropertyInfo> memberProperties) {
		// Null or empty input yields an immutable empty map. A missing plugin key defaults to
		// DEFAULT. When a name repeats, the last property wins.
		if (memberProperties == null || memberProperties.isEmpty()) {
			return Collections.emptyMap();
		}

		final Map<String, IProperty> memberIntrospectingProperties = new HashMap<>();
		for (final IPropertyInfo memberPropertyInfo : memberProperties) {
			final String name = memberPropertyInfo.getName();
			final String expression = memberPropertyInfo.getExpression();

			final String pluginKey = memberPropertyInfo.getPluginKey() != null ?
					memberPropertyInfo.getPluginKey() :
					"DEFAULT";

			final IProperty memberProperty;
			// Without an expression, the property is created from its name alone.
			if (expression == null) {
				memberProperty = Registry.createExtendedPluginValue(
						ICustomProperty.class,
						pluginKey,
						name);
			} else {
				memberProperty = Registry.createExtendedPluginValue(
						ICustomProperty.class,
						pluginKey,
						name,
						expression);
			}
			memberIntrospectingProperties.put(name, memberProperty);
		}
		return memberIntrospectingProperties;
	}

    /**
     * If there is no valid ActivePivot licence provided, this method throws an {@link InvalidLicenseException}.
     *
     * @throws InvalidLicenseException if there is no ActivePivot licence
     */
    protected void assertValidLicense() throws InvalidLicenseException {
        // This uses the result captured at construction, so a licence change afterwards is not
        // seen.
        if(!licenseValid) {
            throw new InvalidLicenseException("activepivot-core", "EXC_INVALID_LICENSE_OPS");
        }
    }

	/**
	 * Checks if {@link #getStatus()} equals the {@link IAgent.State} given in parameter
	 * and {@link AgentException} if not
	 * @param state The state to compare {@link #getStatus()} with
	 * @throws AgentException thrown if the state doesn't match the given one
	 */
	protected void assertState(IAgent.State state) throws AgentException {
		status.assertState(state);
	}

	/**
	 * Return the datastore.
	 *
	 * @return The datastore
	 */
	public IFilteredDatastoreSelectionSession getDatastore() {
		return datastore;
	}

	/**
	 * Set the last Query starting time.
	 * @param time time in millis
	 */
	public void setLastQueryStartTime(long time) {
		this.lastQueryStartTime = time;
	}

	/**
	 * Returns if {@link #executionPlanPrint} is enabled or disabled.
	 * @return the execution planning print flag
	 */
	public boolean hasExecutionPlanningPrintEnabled() {
		return executionPlanPrint;
	}

	/**
	 * Returns the {@link #executionTimingPrint} flag.
	 * @return whether the execution timings are printed
	 */
	public boolean getExecutionTimingPrintLevel() {
		return this.executionTimingPrint;
	}

	/**
	 * Sets the maximum duration for the execution of a query.
	 * @param queriesTimeLimit the duration above which queries on the pivot should be stopped (in seconds)
	 */
	public void setQueriesTimeLimit(int queriesTimeLimit) {
	  LOGGER.log(
	      Level.INFO,
	      "Changing queries time limit to: " + queriesTimeLimit + " seconds.");
	  final IQueriesTimeLimit limit = new QueriesTimeLimit(queriesTimeLimit);
	  try {
	    this.context.setShared(IQueriesTimeLimit.class, limit);
	  } catch (final Exception e) {
	    LOGGER.log(
	        Level.WARNING,
	        "An exception occured trying to set the queries time limit shared context.",
	        e);
	    // The cause is logged above because only its message goes into the thrown exception.
	    throw new RuntimeException("An exception occured trying to set the queries time limit shared context: " + e.getMessage());
	  }
	}

}
