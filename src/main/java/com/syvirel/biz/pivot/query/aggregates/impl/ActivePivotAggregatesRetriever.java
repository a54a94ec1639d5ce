package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.selsaren.pivot.cube.provider.multi.impl.GlobalMultipleAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProviderVersion;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IFieldInformation;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.store.query.impl.ACompiledTask;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.impl.CompletionSync;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.IWritableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedCellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.UserContextRestrictionException;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.RestrictedMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.ActivePivotSession;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.postprocessing.IPartitionedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetcher;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.IQueryMonitoring;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IMissedPrefetchBehavior;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.RetrievalException;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesRetrieval.NEWLINE;
import static com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesRetrieval.indent;

/**
 * A pivot aggregate retriever. Retrievals are first planned into execution plans (one per partitioning), then the plans are
 * finalized and executed.
 */
public class ActivePivotAggregatesRetriever implements IActivePivotAggregatesRetriever {

	/** Default chunk size */
	public static final int DEFAULT_CHUNK_SIZE = 1 << 6;

	private static final Logger LOGGER = Logger.getLogger(ActivePivotAggregatesRetriever.class.getName());

	/** Value for representing a "null" partitioning */
	protected static final IPartitioning NULL_PARTITIONING = ConstantPartitioning.INSTANCE;

	/** The pivot being retrieved */
	protected final IActivePivotVersion pivot;

	/** Pre-computed context values */
	protected final IContextSnapshot contextValues;

	/** Query cache of the pivot context */
	protected final IQueryCache queryCache;

	/** Provider of the measures that can be retrieved */
	protected final IMeasuresProvider measuresProvider;

	/** Global aggregate provider */
	protected final IGlobalAggregateProviderVersion fullProvider;

	/** Partial providers (if any) held by {@link #fullProvider} */
	protected final Map<PartialAggregateProvider, PartialAggregateProviderVersion> partialProviders;

	/**
	 * Selects the partial provider to use for a given location and measures. <code>null</code> when there are no partial
	 * providers.
	 */
	protected final IPartialProviderSelector partialProviderSelector;

	/** The partitioning fields, as an identity mapping (so that there is no need to use partial remapping) */
	protected final TIntIntMap partitioningFieldsIdentityMapping;

	/** Contains information about the fields present in the datastore */
	protected final IFieldInformation datastoreFieldInformation;

	/** Missed prefetch behavior */
	protected final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior;

	/**
	 * Execution contexts for each provider. Initialized during planification on an as-needed basis.
	 */
	protected final Map<IGlobalAggregateProviderVersion, IAggregateProviderExecutionContext> executionContexts;

	/**
	 * Context object for determining the sub cube
	 */
	protected final ISubCubeProperties subCubeProperties;

	/**
	 * Plans for a given partitioning.
	 *
	 * @see #getOrCreateExecutionPlan(IPartitioning)
	 * @see #getExecutionPlan(IPartitioning)
	 */
	protected final Map<IPartitioning, ExecutionPlan> executionPlans = new HashMap<>();

	/** <code>true</code> If the underlying active pivot continuously updates its state */
	protected final boolean isContinuous;

	/** Returns the execution plan to use for a given {@link IMeasureMember} */
	protected IExecutionPlanProvider executionPlanProvider;

	/** Whether execution plans should be printed */
	protected final boolean executionPlanPrint;

	/** Whether execution timings should be printed */
	protected final boolean executionTimingPrint;

	/** <code>True</code> if the version is an empty pivot version (planning is skipped) */
	protected boolean pivotIsEmpty;

	/** Completer covering the full execution of this retriever */
	protected volatile ExecutionCompleter executionCompleter = null;

	/** A friendly name given to the execution plan. Useful for logging/debug purposes */
	protected final String name;

	/**
	 * See {@link IGlobalAggregateProviderVersion#getRangeSharingLimit()}
	 */
	protected final int rangeSharingLimit;

	/** Timings and other statistics */
	protected final Statistics stats = new Statistics();

	public ActivePivotAggregatesRetriever(String name, ActivePivotSession session, IContextSnapshot contextSnapshot, IMeasuresProvider measuresProvider) {
		// Defaults to a non-continuous retriever.
		this(name, session, contextSnapshot, measuresProvider, false);
	}

	public ActivePivotAggregatesRetriever(String name, ActivePivotSession session, IContextSnapshot contextSnapshot, boolean isContinuous) {
		// Uses all measures of the session's pivot.
		this(name, session, contextSnapshot, session.getActivePivot().getMeasuresProvider(), isContinuous);
	}

	/**
	 * Setup the basics required by an execution plan.
	 *
	 * @param name The name given to the resulting execution plan
	 * @param session The active pivot session
	 * @param contextValues The context values to be used to execute the queries
	 * @param measuresProvider The selected measures
	 * @param isContinuous <code>true</code> if the underlying IActivePivot will be continuously updating its view, false otherwise
	 */
	public ActivePivotAggregatesRetriever(
			String name,
		ActivePivotSession session,
		IContextSnapshot contextValues,
					IMeasuresProvider measuresProvider,
		boolean isContinuous) {

		this.name = name;
		this.pivot = session.getActivePivot();
		this.datastoreFieldInformation = session.getFieldInformations();
		this.contextValues = contextValues;
		this.subCubeProperties = contextValues.get(ISubCubeProperties.class);
		this.queryCache = pivot.getContext().get(IQueryCache.class);
		this.measuresProvider = measuresProvider;
		this.isContinuous = isContinuous;
		this.pivotIsEmpty = pivot.isEmpty();

		IQueryMonitoring queryMonitoring = getQueryMonitoringContextValue(pivot);

		// Fetch the multi-pivot representation to access global settings related to this execution plan
		MultiVersionActivePivot multiVersionActivePivot = session.getMultiVersionActivePivot();

		// Printing of plans and timings is enabled either globally on the pivot or for the query through the query monitoring context value
		this.executionPlanPrint = multiVersionActivePivot.executionPlanPrint()
									|| (null != queryMonitoring
										&& queryMonitoring.executionPlanPrint());
		this.executionTimingPrint = multiVersionActivePivot.executionTimingPrint()
									|| (null != queryMonitoring
										&& queryMonitoring.executionTimingPrint());

		IGlobalAggregateProviderVersion provider = pivot.getAggregateProvider();
		this.rangeSharingLimit = provider.getRangeSharingLimit();

		// A multiple provider is unwrapped. Its underlying provider becomes the full provider, and
		// its base is used as the partial provider selector.
		if (provider instanceof GlobalMultipleAggregateProviderVersion) {
			GlobalMultipleAggregateProviderVersion globalProvider = (GlobalMultipleAggregateProviderVersion) provider;
			this.fullProvider = globalProvider.getUnderlyingProvider();
			this.partialProviderSelector = (IPartialProviderSelector) globalProvider.getBase();
			this.partialProviders = globalProvider.getPartialProvidersMap();
		} else {
			this.fullProvider = provider;
			this.partialProviders = Collections.emptyMap();
			this.partialProviderSelector = null;
		}

		// Sized for the full provider plus one context per partial provider.
		this.executionContexts = new HashMap<>(1 + partialProviders.size());

		// Create an identity mapping so no remapping is required when manipulating partitioning fields
		this.partitioningFieldsIdentityMapping = createIdentityMapping(fullProvider);

		IActivePivotContext context = fullProvider.getContext();
		IQueryCache queryCache = context.get(IQueryCache.class);

		// use cached behavior first
		IMissedPrefetchBehavior behaviorValue = (IMissedPrefetchBehavior) queryCache.get(IMissedPrefetchBehavior.class);
		// Under restricted local access, the behavior is only read from the query cache. If it is
		// not cached there, the default behavior is used.
		if (behaviorValue == null && !context.isRestrictedToLocalAccess()) {
			// Not cached yet: read it from the context when access is not restricted
			behaviorValue = context.get(IMissedPrefetchBehavior.class);
			if (behaviorValue != null) {
			    // save to cache for later use
				queryCache.put(IMissedPrefetchBehavior.class, behaviorValue);
			}
		}
		this.missedPrefetchBehavior = behaviorValue != null ? behaviorValue.getBehavior() : IMissedPrefetchBehavior.DEFAULT_BEHAVIOR;

		this.executionPlanProvider = new SimpleExecutionPlanProvider();
	}

	/**
	 * Retrieve the {@link IQueryMonitoring} from the pivot context. If it fails because the context is currently restricted, returns null.
	 */
	protected static IQueryMonitoring getQueryMonitoringContextValue(IActivePivotVersion _pivot) {
		// Under a restricted context, null is returned, which turns off query-level plan and
		// timing printing.
		try {
			return _pivot.getContext().get(IQueryMonitoring.class);
		} catch (UserContextRestrictionException ex) {
			return null;
		}
	}

	/**
	 * Creates a retriever that delegates the plans of the non-additional measures to a shared retriever.
	 *
	 * @param measuresRetrieverName The name given to the resulting execution plan
	 * @param sharedMeasuresRetriever The retriever handling the shared measures
	 * @param session Active pivot to be requested
	 * @param snapshot Context values
	 * @param measuresProvider Measures to be selected
	 * @param isContinuous <code>true</code> if the measure retriever's data is continuously updating (return true for live versions)
	 */
	public ActivePivotAggregatesRetriever(
		String measuresRetrieverName,
		IActivePivotAggregatesRetriever sharedMeasuresRetriever,
		ActivePivotSession session,
		IContextSnapshot snapshot,
					IMeasuresProvider measuresProvider,
		boolean isContinuous) {
		this(measuresRetrieverName, session, snapshot, measuresProvider, isContinuous);

		// The shared retriever must be an ActivePivotAggregatesRetriever, or this cast throws.
		executionPlanProvider = new SharingRetrieverExecutionPlanProvider((ActivePivotAggregatesRetriever) sharedMeasuresRetriever);
	}

	public String getName() {
		return name;
	}

	public boolean isContinous() {
		return isContinuous;
	}

	/**
	 * Create an identity mapping (i.e. a mapping where the field index is the value) from the partitioning fields of the aggregate provider.
	 */
	protected TIntIntMap createIdentityMapping(IGlobalAggregateProviderVersion fullProvider) {
		IPartitioning part = fullProvider.getPartitioning();
		// Returns null when the full provider has no partitioning. Otherwise each partitioning
		// field maps to itself.
		if (part != null) {
			int[] partFields = part.getPartitioningFields();
			int numFields = part.getPartitioningFields().length;
			TIntIntMap identityMap = new QIntIntHashMap(numFields);
			for (int f = 0; f < numFields; f++) {
				identityMap.put(partFields[f], partFields[f]);
			}
			return identityMap;
		}
		return null;
	}

	protected IAggregateProviderExecutionContext getOrCreateExecutionContext(IGlobalAggregateProviderVersion provider) {
		IAggregateProviderExecutionContext execContext = executionContexts.get(provider);
		if (execContext == null) {
			// executionCompleter is assigned only in executeAllPlanned. Once it is set, any
			// provider without a context already in the map throws here. All contexts must
			// therefore be created while planning.
			if (executionCompleter != null) {
				// During execution, all execution contexts must have been created.
				throw new IllegalStateException("Cannot create an execution context outside of planning");
			}
			// Record the time spent creating the execution context
			long start = System.nanoTime();
			execContext = provider.createExecutionContext();
			// Each creation is truncated to whole milliseconds before being summed. Ten creations
			// of 0.9 ms each therefore add 0 to the statistic.
			stats.execContextCreationTime +=  TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

			executionContexts.put(provider, execContext);
		}
		return execContext;
	}

	/**
	 * Return an execution plan for a given partitioning. Creates it if it does not exist yet.
	 *
	 * @param partitioning the target partitioning
	 * @return a plan for this partitioning
	 */
	protected ExecutionPlan getOrCreateExecutionPlan(IPartitioning partitioning) {
		// A null partitioning and NULL_PARTITIONING share one map key. Callers may pass either.
		IPartitioning nonNullPartitioning = partitioning != null ? partitioning : NULL_PARTITIONING;
		ExecutionPlan plan = executionPlans.get(nonNullPartitioning);
		if (plan == null) {
			plan = new ExecutionPlan(this, nonNullPartitioning, getMaxPartitionId(nonNullPartitioning));
			executionPlans.put(nonNullPartitioning, plan);
		}
		return plan;
	}

	/**
	 * Gets an execution plan. If the plan does not exist, returns null
	 */
	protected ExecutionPlan getExecutionPlan(IPartitioning partitioning) {
		IPartitioning nonNullPartitioning = partitioning != null ? partitioning : NULL_PARTITIONING;
		return executionPlans.get(nonNullPartitioning);
	}

	/**
	 * Returns all execution plans sorted: first the distributed execution plans, then the plans with more partitioning fields,
	 * then the plans with more partitions.
	 */
	protected ExecutionPlan[] getSortedExecutionPlans() {
		ExecutionPlan[] copyExecutionPlans = executionPlans.values().toArray(new ExecutionPlan[executionPlans.size()]);
		Arrays.sort(copyExecutionPlans, ExecutionPlanComparator.INSTANCE);
		return copyExecutionPlans;
	}

	/**
	 * Computes the maximum partition id for a given partitioning.
	 */
	protected int getMaxPartitionId(IPartitioning partitioning) {
		// The comparison is by reference. The constant null partitioning has a single partition,
		// id 0.
		if (partitioning == NULL_PARTITIONING) {
			return 0;
		}

		IPartitioning fullPartitioning = fullProvider.getPartitioning();
		if (partitioning == fullPartitioning) {
			return fullProvider.getMaxPartitionId();
		}

		// For a sub-partitioning, each partition id of the full provider is projected and the
		// largest result kept. For example, if full ids 0..7 project onto 0..3, the result is 3.
		int maxPartitionId = 0;
		int maxFullId = fullProvider.getMaxPartitionId();
		for (int p = 0; p <= maxFullId; p++) {
			int partId = partitioning.getPartitionId(fullPartitioning, partitioningFieldsIdentityMapping, p);
			if (partId > maxPartitionId) {
				maxPartitionId = partId;
			}
		}
		return maxPartitionId;
	}

	/**
	 * Chooses the aggregate provider used to retrieve a (location, measures) pair.
	 *
	 * @param location The location for which aggregates are needed
	 * @param measures The measures associated with this aggregates retrieval
	 * @param partitioning The partitioning used
	 * @return the aggregate provider
	 */
	protected IGlobalAggregateProviderVersion getProvider(ILocation location, Collection<? extends IMeasureMember> measures, IPartitioning partitioning) {
		// With a partitioning, only partial providers whose partitioning implies it are
		// candidates. A null choice from the selector falls back to the full provider.
		if (partialProviders.isEmpty()) {
			// Default
			return fullProvider;
		} else {
			// Choose among the full provider and the partial ones
			Collection<? extends PartialAggregateProvider> selectedPartialProviders = partitioning != null
					? getPartitionedProviders(partitioning)
					: partialProviders.keySet();

			// Find the most suitable partial provider
			PartialAggregateProvider partialProvider = (PartialAggregateProvider) partialProviderSelector.selectProvider(selectedPartialProviders, location, measures, subCubeProperties);

			return partialProvider != null ? partialProviders.get(partialProvider) : fullProvider;
		}
	}

	/**
	 * Selects the {@link PartialAggregateProvider providers} for a given {@link IPartitioning}
	 *
	 * @param partitioning selected partitioning
	 * @return partial providers that match the selected partitioning
	 */
	protected List<? extends PartialAggregateProvider> getPartitionedProviders(IPartitioning partitioning) {
		List<PartialAggregateProvider> selectedPartialProviders = new ArrayList<>();
		for (Map.Entry<PartialAggregateProvider, PartialAggregateProviderVersion> entry : partialProviders.entrySet()) {
			if (partitioning.isImpliedBy(entry.getValue().getPartitioning(), partitioningFieldsIdentityMapping)) {
				selectedPartialProviders.add(entry.getKey());
			}
		}
		return selectedPartialProviders;
	}

	@Override
	public IContextSnapshot ensureContext() {
		// The order matters. Context values are applied first, then this retriever's query cache
		// is set, and local access is restricted last. The returned snapshot is what
		// restoreContext expects.
		IContext contextToSet = pivot.getContext();
		IContextSnapshot oldContext = ContextUtils.ensureContext(contextToSet, contextValues);

		// Set the query cache in context
		contextToSet.set(IQueryCache.class, this.queryCache);
		contextToSet.restrictToLocalAccess();
		return oldContext;
	}

	@Override
	public void restoreContext(IContextSnapshot previousContext) {
		ContextUtils.restoreContext(pivot.getContext(), previousContext);
	}

	public IHierarchicalMapping getHierarchicalMapping() {
		return fullProvider.getHierarchicalMapping();
	}

	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return measuresProvider;
	}

	@Override
	public int getNumPlannedRetrievals() {
		// getExecutionPlan(null) resolves to the plan without partitioning, which holds the
		// top-level retrievals.
		ExecutionPlan topPlan = getExecutionPlan(null);
		return topPlan != null ? topPlan.getNumPlannedRetrievals() : 0;
	}

	public IScopedCellSet getAllResults() {
		ExecutionPlan topPlan = getExecutionPlan(null);
		return topPlan != null ? topPlan.getAllResults() : new ScopedCellSet();
	}

	@Override
	public IInternalScopedAggregatesRetrievalResult getResults(Collection<? extends IAggregatesRetrievalDescription> retrievals) {
		return getScopedResults(retrievals, NULL_PARTITIONING, 0, null);
	}

	/**
	 * @see #getResults(Collection)
	 * @param partitioning The partitioning which should use these results
	 * @param partition The partition specific partition ID
	 */
	public ScopedAggregatesRetrievalResult getScopedResults(Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions,
			IPartitioning partitioning,
			int partition,
			List<IAggregatesRetrievalDescription> missingRetrievals) {
		// Descriptions are grouped by location so each location is queried once with the union of
		// its measures. For example, {L, a} and {L, b} give a single getResult(L, {a, b}).
		IWritableDictionary<ILocation> locations = new Dictionary(1024L);
		// We only resize the column when required to avoid wasting memory
		IColumn<Set<IMeasureMember>> measures = new ChunkedColumn(1024, true, null);

		// Group by location
		for (IAggregatesRetrievalDescription desc : retrievalDescriptions) {
			int row = locations.map(desc.getLocation());
			// The column grows only to row + 1 when a new row exceeds its capacity.
			if (row >= measures.getCapacity()) {
				measures.ensureCapacity(row + 1);
			}
			Set<IMeasureMember> locMeasures = measures.read(row);
			if (locMeasures == null) {
				locMeasures = new HashSet<>();
				measures.write(row, locMeasures);
			}

			locMeasures.addAll(desc.getMeasures());
		}

		ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();
		int numLocations = locations.size();
		// Reading rows 0..size-1 relies on the dictionary mapping locations to consecutive rows
		// from 0.
		for (int l = 0; l < numLocations; l++) {
			ILocation location = locations.read(l);
			Set<IMeasureMember> locMeasures = measures.read(l);
			// A list of missing measures is built only when the caller collects missing
			// retrievals.
			List<IMeasureMember> missingMeasures = missingRetrievals != null ? new ArrayList<>() : null;
			IAggregatesRetrievalResult locResult = getResult(location, locMeasures, partitioning, partition, missingMeasures);
			if (locResult != null) {
				scopedResult.addResult(locResult);
			}
			if (missingMeasures != null && !missingMeasures.isEmpty()) {
				missingRetrievals.add(new AggregatesRetrievalDescription(location, missingMeasures));
			}
		}
		return scopedResult;
	}

	/**
	 * NOTE: This method is not thread safe, as the execution plans are not thread safe.
	 *
	 * @see #getScopedResults(Collection, IPartitioning, int, List)
	 */
	public IAggregatesRetrievalResult getResult(ILocation location, Collection<? extends IMeasureMember> measures, IPartitioning partitioning, int partition, List<IMeasureMember> missingMeasures) {
		// A null plan key means those measures have no plan here. They are reported as missing
		// instead of retrieved.
		Map<ExecutionPlan, Collection<? extends IMeasureMember>> plans = executionPlanProvider.getExecutionPlans(partitioning, measures);
		IInternalAggregatesRetrievalResult fullResult = null;
		for (Map.Entry<ExecutionPlan, Collection<? extends IMeasureMember>> entry : plans.entrySet()) {
			ExecutionPlan plan = entry.getKey();
			Collection<? extends IMeasureMember> planMeasures = entry.getValue();
			if (plan == null) {
				if (missingMeasures != null) {
					missingMeasures.addAll(planMeasures);
				}
			} else {
				IInternalAggregatesRetrievalResult planResult = plan.getFullResult(location, partition, planMeasures, missingMeasures);
				if (planResult != null) {
					if (fullResult == null) {
						// Each plan's result is cut down to the measures routed to that plan
						// before merging. A plan therefore only contributes the measures assigned
						// to it. The merged result is finally restricted to the requested
						// measures.
						fullResult = planResult.restrictToMeasures(planMeasures);
					} else {
						fullResult = fullResult.mergeByCopying(planResult.restrictToMeasures(planMeasures));
					}
				}
			}
		}
		// Returns null when no plan returned any result for this location.
		if (fullResult == null) {
			return null;
		}
		return fullResult.restrictToMeasures(measures);
	}

	public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(IPostProcessedRetrieval retrievalDesc, IPartitioning partitioning, int partition) {
		ExecutionPlan plan = getExecutionPlan(partitioning);
		if (plan == null) {
			throw new IllegalStateException("Executing an unplanned retrieval (no associated plan): " + retrievalDesc);
		} else {
			// Null measures and a null missing list ask the plan for its whole result at this
			// location.
			IAggregatesRetrievalResult fullResult = plan.getFullResult(retrievalDesc.getLocation(), partition, null, null);
			if (fullResult == null) {
				throw new IllegalStateException("Executing an unplanned retrieval (no primitive result): " + retrievalDesc);
			} else {
				// Assumes the plan's full result is writable.
				return ((IWritableAggregatesRetrievalResult) fullResult).createPostProcessedResultWriter(retrievalDesc.getMeasure());
			}
		}
	}

	public ICellSet retrieveAggregates(Collection<ILocation> locations, Collection<String> measures) throws RetrievalException {
		RetrieveAggregatesTask retrievalTask = new RetrieveAggregatesTask(
				null,
				extractValidLocations(locations, getHierarchicalMapping()),
				measures);

		// Run in the current pool when already inside a fork join pool, in the common pool otherwise
		if (ForkJoinTask.inForkJoinPool()) {
			return retrievalTask.invoke();
		} else {
			return QFSPools.commonPool().invoke(retrievalTask);
		}
	}

	@Override
	public Future<ICellSet> retrieveAggregatesAsync(CountedCompleter<?> completer, Collection<ILocation> locations, Collection<String> measures) {
		RetrieveAggregatesTask retrievalTask = new RetrieveAggregatesTask(completer, extractValidLocations(locations, getHierarchicalMapping()), measures);
		// Register the task as a child of the given completer before computing it
		CancellableCountedCompleterWithChildren.addChild(completer, retrievalTask);
		retrievalTask.compute();
		return retrievalTask;
	}

	/**
	 * Method to know if a collection of locations are valid according to an hierarchical mapping
	 *
	 * @param locations
	 *            The locations we want to send to the aggregate retrieval.
	 * @param mapping
	 *            The mapping which will be used to evaluate these locations
	 * @return A collection of valid locations
	 */
	protected Collection<ILocation> extractValidLocations(Collection<ILocation> locations, IHierarchicalMapping mapping) {
		// The set of invalid locations is created only on the first invalid one. When all
		// locations are valid, the given collection is returned as is. Otherwise a new HashSet is
		// returned, which drops duplicates and order.
		Collection<ILocation> invalidLocations = null;
		for (ILocation loc : locations) {
			if (!LocationUtil.isValid(loc, mapping)) {
				if (invalidLocations == null) {
					invalidLocations = new HashSet<>();
				}
				invalidLocations.add(loc);
			}
		}
		if (invalidLocations == null) {
			return locations;
		} else {
			Collection<ILocation> validLocations = new HashSet<>(locations);
			validLocations.removeAll(invalidLocations);
			return validLocations;
		}
	}

	@Override
	public void prefetch(CancellableCountedCompleter<?> completer, Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions) {
		// An empty pivot plans nothing. Execution then finds no top-level retrievals, and
		// finalizePlanning returns early.
		if (pivotIsEmpty) {
			return;
		}
		if (retrievalDescriptions == null || retrievalDescriptions.isEmpty()) {
			return;
		}

		long start = System.nanoTime();
		ExecutionPlan plan = getOrCreateExecutionPlan(NULL_PARTITIONING);
		try {
			for (IAggregatesRetrievalDescription desc : retrievalDescriptions) {
				planRetrieval(desc, new CancellableCountedCompleter<?>[] { completer }, plan);
			}
			stats.prefetchTime += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, "Unexpected exception when planning retrievals", t);
			completer.completeExceptionally(t);
			throw t;
		}
	}

	/**
	 * Converts location and measures in an {@link IAggregatesRetrievalDescription} and plans the retrieval.
	 * <p>
	 * See {@link #prefetch(CancellableCountedCompleter, Collection)}
	 * </p>
	 */
	@Override
	public Set<IAggregatesRetrievalDescription> prefetch(CancellableCountedCompleter<?> completer, Collection<ILocation> locations, Collection<String> measures) {
		Set<IAggregatesRetrievalDescription> retrievals = AggregatesRetrievalDescription.toRetrievalsDescription(locations, measures, measuresProvider);
		// Without a caller completer, a fresh CompletionSync is the parent, so planning failures
		// still have a completer to report to.
		CancellableCountedCompleter<?> parent = completer != null ?  completer : (CancellableCountedCompleter<?>) new CompletionSync();
		prefetch(parent, retrievals);
		return retrievals;
	}

	@Override
	public void executeAllPlanned(CancellableCountedCompleter<?> rootParent) {
		finalizePlanning();

		List<IAggregatesRetrieval> topLevelRetrievals = getTopLevelRetrievals();
		if (LOGGER.isLoggable(Level.FINEST))
		{	// Print execution plan at FINEST level (useful for debug purposes).
			Collection<MultiCancellableCountedCompleter<?>> toSumUp = new ArrayList<>();
			for (IAggregatesRetrieval ret : topLevelRetrievals) {
				if (ret instanceof AAggregatesRetrieval) {
					AAggregatesRetrieval aar = (AAggregatesRetrieval) ret;
					toSumUp.add(aar);
					addTaskDescendantsToList(aar, toSumUp);
				}
			}
			LOGGER.finest("ActivePivotAggregatesRetriever.executeAllPlanned(): \n"
					+ ACompiledTask.getSummary(new ArrayList<>(toSumUp)));
		}

		try {
			// executionCompleter is assigned before compute(). From then on
			// getOrCreateExecutionContext refuses to create new contexts.
			executionCompleter = new ExecutionCompleter(rootParent, topLevelRetrievals, pivot.getContext());
			executionCompleter.compute();

			// Check whether the execution was interrupted
			executionCompleter.checkInterruption();
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING, "Unexpected exception when starting the " +
					"execution of the planned retrievals", e);

			// Failures are reported to the root parent of the plans, not to the rootParent
			// argument, and are not rethrown to the caller.
			getRootParent().completeExceptionally(e);
		}
	}

	protected List<IAggregatesRetrieval> getTopLevelRetrievals() {
		// Top level retrievals belong to the plan without partitioning
		ExecutionPlan topPlan = getExecutionPlan(NULL_PARTITIONING);
		if (topPlan != null) {
			return topPlan.getTopLevelRetrievals();
		}

		return Collections.emptyList();
	}


	@Override
	public void getRetrievals(Collection<ILocation> requestedLocations, Collection<IMeasureMember> requestedMeasureMembers, Set<IAggregatesRetrieval> retrievals) {
		Map<ExecutionPlan, Collection<? extends IMeasureMember>> plans = executionPlanProvider.getExecutionPlans(NULL_PARTITIONING, requestedMeasureMembers);

		for (Map.Entry<ExecutionPlan, Collection<? extends IMeasureMember>> entry : plans.entrySet()) {
			ExecutionPlan plan = entry.getKey();
			if (plan != null) {
				Collection<? extends IMeasureMember> planMeasures = entry.getValue();
				for (ILocation location : requestedLocations) {
					plan.getRetrievals(location, planMeasures, retrievals);
				}
			}
		}
	}

	protected void addTaskDescendantsToList(MultiCancellableCountedCompleter<?> task, Collection<MultiCancellableCountedCompleter<?>> descendantsList) {
		// Recursion only follows children that are MultiCancellableCountedCompleter. Other
		// children and their subtrees are left out.
		task.getChildren().forEach(child -> {
			if (child instanceof MultiCancellableCountedCompleter<?>) {
				descendantsList.add((MultiCancellableCountedCompleter<?>) child);
				addTaskDescendantsToList((MultiCancellableCountedCompleter<?>) child, descendantsList);
			}
		});
	}

	/** Finalize the planning phase before execution */
	protected void finalizePlanning() {
		if (pivotIsEmpty) {
			return;
		}

		long start = System.nanoTime();
		// The root completer is looked up before the try so the catch can report to it. With no
		// root completer, a QuartetRuntimeException wrapping the failure is thrown instead. In
		// that case the trailing rethrow of the original is never reached.
		CancellableCountedCompleter<?> rootCompleter = getRootParent();
		try {
			// Clean plans using the range sharing of the post processors
			for (ExecutionPlan plan : executionPlans.values()) {
				plan.cleanPlanUsingPostProcessorsRangeSharing();
			}

			// Replace the primitive retrievals, distributed plans first, then the plans with the most partitioning fields and partitions
			ExecutionPlan[] sortedExecutionPlans = getSortedExecutionPlans();

			for (ExecutionPlan plan : sortedExecutionPlans) {
				plan.replacePrimitiveRetrievals();
			}

			// Clean plans using the range sharing of the primitive retrievals
			for (ExecutionPlan plan : executionPlans.values()) {
				plan.cleanPlanUsingPrimitivesRangeSharing();
			}
			stats.finalizationTime += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, "Unexpected exception when finalizing planification of retrievals", t);
			if (rootCompleter != null) {
				rootCompleter.completeExceptionally(t);
			} else {
				throw new QuartetRuntimeException("Could not find a root completer to cancel", t);
			}
			throw t;
		}
	}

	/** Returns the parent of the first execution plan found for this retriever */
	protected CancellableCountedCompleter<?> getRootParent() {
		for (ExecutionPlan plan : executionPlans.values()) {
			CancellableCountedCompleter<?> completer = plan.getRootParent();
			if (completer != null) {
				return completer;
			}
		}
		return null;
	}

	public void performMissingRetrievals(ScopedAggregatesRetrievalResult resultWithMissingRetrievals,
			List<IAggregatesRetrievalDescription> missingRetrievals,
			IPartitioning partitioning,
			int partition) {

		// A new retriever plans and executes the missing retrievals, so this retriever's plans and
		// completer are left untouched.
		ActivePivotAggregatesRetriever retriever = (ActivePivotAggregatesRetriever) pivot.createAggregatesRetriever(measuresProvider, contextValues);
		CompletionSync parent = new CompletionSync();
		ExecutionPlan plan = retriever.getOrCreateExecutionPlan(partitioning);
		// Every partition gets the same CompletionSync, so one invoke() waits for all of them.
		CancellableCountedCompleter<?>[] parents = new CancellableCountedCompleter<?>[plan.maxNumPartitions];

		// All partitions share the same parent completer
		for (int p = 0; p < plan.maxNumPartitions; p++) {
			parents[p] = (CancellableCountedCompleter<?>) parent;
		}

		for (IAggregatesRetrievalDescription retr : missingRetrievals) {
			retriever.planRetrieval(retr, parents, plan);
		}
		retriever.executeAllPlanned((CancellableCountedCompleter<?>) parent);
		// Wait for the execution to complete
		parent.invoke();

		for (IAggregatesRetrievalDescription retrievalDescription : missingRetrievals) {
			// Missing measures are passed as null here, so nothing is reported missing a second
			// time.
			IAggregatesRetrievalResult retrievalResult = retriever.getResult(
				retrievalDescription.getLocation(),
				retrievalDescription.getMeasures(),
				partitioning,
				partition,
				null);
			resultWithMissingRetrievals.incorporateResult(retrievalResult);
		}
	}

	protected void planRetrieval(IAggregatesRetrievalDescription retrievalDesc, CancellableCountedCompleter<?>[] parents, ExecutionPlan plan) {
		ILocation location = retrievalDesc.getLocation();
		// A location must have exactly one hierarchy fewer than the pivot's hierarchy list.
		// Otherwise the whole description is rejected before any measure is planned.
		int numHiers = pivot.getHierarchies().size() - 1;
		if (location.getHierarchyCount() != numHiers) {
			throw new QuartetRuntimeException(location + " does not have the same amount of hierarchies as the pivot " + numHiers);
		}

		// Plan a retrieval for each measure
		for (IMeasureMember measure : retrievalDesc.getMeasures()) {
			// The plan provider can redirect a measure to a plan of another retriever with the
			// same partitioning. So measures of one description may land in different plans.
			ExecutionPlan measureSpecificPlan = executionPlanProvider.getOrCreatePlan(plan, measure);
			if (measure instanceof IPostProcessedMeasure) {
				IPostProcessedMeasure<?> ppMeasure = (IPostProcessedMeasure<?>) measure;
				IPostProcessor<?> pp = measuresProvider.getPostProcessor(ppMeasure);
				AggregatesRetrievalCreator.PostProcessedPlanningResult planningResult = measureSpecificPlan.contributePostProcessedRetrieval(parents, location, ppMeasure, pp);

				IPostProcessedRetrieval[] execRetrievals = planningResult != null
						? planningResult.execRetrievals
						: null;
				// Prefetchers are planned only when the post-processed contribution produced
				// retrievals and at least one of them asks for it.
				if (execRetrievals != null && shouldPlanPrefetchers(execRetrievals)) {
					// Prefetch retrievals use the planned post-processed retrievals as parents and
					// go into the plan they were planned in. planRetrieval and planPrefetchers
					// call each other, so only the prefetchers' own output bounds this recursion.
					planPrefetchers(toCompletersArray((IAggregatesRetrieval[]) planningResult.execRetrievals), planningResult.execPlan, location, ppMeasure, pp);
				}
			} else {
				measureSpecificPlan.contributeTemporaryPrimitiveRetrieval(parents, location, measure);
			}
		}
	}

	@Override
	public StringBuilder printCurrentPlan(StringBuilder sb, int indentation, boolean printTimings) {
		// The volatile field is read once, so the check and its use see the same completer.
		ExecutionCompleter executionCompleter = this.executionCompleter;
		if (executionCompleter != null) {
			return printCurrentPlan(sb, indentation, executionCompleter.topLevelRetrievals, printTimings, executionCompleter.startTime, 0);
		} else {
			// Not executed yet: print the currently planned retrievals
			return printCurrentPlan(sb, indentation, getTopLevelRetrievals(), printTimings, 0, 0);
		}
	}

	/**
	 * Prints the query plan, with the planning and execution timings if requested.
	 *
	 * @param topLevelRetrievals The top level retrievals as gathered by the execution completer
	 * @param printTimings Whether the timings should be printed
	 * @param executionStartTime The time at which the execution started in nanoseconds
	 * @param executionEndTime The time at which the execution ended in nanoseconds
	 */
	public String printCurrentPlan(List<IAggregatesRetrieval> topLevelRetrievals, boolean printTimings, long executionStartTime, long executionEndTime) {
		return printCurrentPlan(new StringBuilder(), 0, topLevelRetrievals, printTimings, executionStartTime, executionEndTime).toString();
	}

	protected StringBuilder printCurrentPlan(StringBuilder sb, int indentation, List<IAggregatesRetrieval> topLevelRetrievals, boolean printTimings, long executionStartTime,
			long executionEndTime) {
		if (!topLevelRetrievals.isEmpty()) {
			indent(sb, indentation).append(NEWLINE);
			indent(sb, indentation).append("GetAggregatesQuery explanation").append(NEWLINE);
			indent(sb, indentation).append("==============================").append(NEWLINE);
			if (printTimings) {
				indent(sb, indentation).append(NEWLINE);
				indent(sb, indentation).append("Planning:").append(NEWLINE);
				indent(sb, indentation).append("--------").append(NEWLINE);
				indent(sb, indentation).append("Planning time: ").append(stats.prefetchTime).append("ms").append(NEWLINE);
				indent(sb, indentation).append("\tExecution context creation time: ").append(stats.execContextCreationTime).append("ms").append(NEWLINE);
				indent(sb, indentation).append("Planning finalization time: ").append(stats.finalizationTime).append("ms").append(NEWLINE);
				// The execution section appears only with an end time. Printing from the current
				// plan passes 0, so it never shows execution time.
				if (executionEndTime > 0) {
					long execTimeMs = TimeUnit.NANOSECONDS.toMillis(executionEndTime - executionStartTime);
					indent(sb, indentation).append(NEWLINE);
					indent(sb, indentation).append("Execution:").append(NEWLINE);
					indent(sb, indentation).append("---------").append(NEWLINE);
					indent(sb, indentation).append("Total query execution time: ").append(execTimeMs).append("ms")
							.append(NEWLINE);
				}
			}

			indent(sb, indentation).append(NEWLINE);
			indent(sb, indentation).append("Context values:").append(NEWLINE);
			indent(sb, indentation).append("--------------").append(NEWLINE);
			if (contextValues.isEmpty()) {
				indent(sb, indentation).append("No context values defined.").append(NEWLINE);
			} else {
				for (Map.Entry<Class<? extends IContextValue>, IContextValue> entry : contextValues.getContextValues().entrySet()) {
					indent(sb, indentation).append("\t").append(entry.getKey().getSimpleName()).append(": ").append(
						String.valueOf(entry.getValue())).append(NEWLINE);
				}
			}

			indent(sb, indentation).append(NEWLINE);
			indent(sb, indentation).append("Query plan:").append(NEWLINE);
			indent(sb, indentation).append("----------").append(NEWLINE);
			// The dictionary is shared by all top-level retrievals rather than created per
			// retrieval.
			IWritableDictionary<IAggregatesRetrieval> alreadyVisitedRetrievals = new Dictionary<>();
			for (IAggregatesRetrieval retr : topLevelRetrievals) {
				retr.addDetailsRecursively(sb, indentation, alreadyVisitedRetrievals, printTimings, executionStartTime, pivot.getHierarchies());
			}
		} else {
			indent(sb, indentation).append("EMPTY PLAN").append(NEWLINE);
		}
		return sb;
	}

	protected boolean shouldPlanPrefetchers(IPostProcessedRetrieval[] retrievals) {
		if (retrievals != null) {
			// Null entries are skipped. A null or empty array gives false.
			int len = retrievals.length;
			for (int r = 0; r < len; r++) {
				IPostProcessedRetrieval retr = retrievals[r];
				if (retr != null && retr.shouldPlanPrefetchers()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Plans the retrievals required by the prefetchers of a post processor.
	 *
	 * @param measure The post-processed {@link IMeasureMember}
	 * @param postProcessor The post processor whose prefetchers are planned
	 * @return <code>true</code> if at least one prefetcher planned retrievals
	 */
	protected boolean planPrefetchers(CancellableCountedCompleter<?>[] parents, ExecutionPlan plan, ILocation location, IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		List<IPrefetcher> associatedPrefetchers = postProcessor.getPrefetchers();
		// A post processor without prefetchers plans nothing and reports false.
		if (associatedPrefetchers.isEmpty()) {
			return false;
		}

		boolean plannedPrefetchers = false;
		// A post processor prefetcher can generate more retrievals
		for (IPrefetcher p : associatedPrefetchers) {
			// Each prefetcher is asked for the retrievals of this single location only.
			Collection<? extends IAggregatesRetrievalDescription> prefetchRetrievalsDesc = p.computeRetrievals(Collections.singleton(location));
			if (prefetchRetrievalsDesc != null && !prefetchRetrievalsDesc.isEmpty()) {
				plannedPrefetchers = true;
				for (IAggregatesRetrievalDescription prefetchRetr : prefetchRetrievalsDesc) {
					planRetrieval(prefetchRetr, parents, plan);
				}
			}
		}
		return plannedPrefetchers;
	}

	protected ExecutionPlan getPostProcessorPlan(ExecutionPlan parentPlan, ILocation location, IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		if (postProcessor instanceof IPartitionedPostProcessor) {
			// First get the partitioning associated
			IPartitionedPostProcessor<?> pp = (IPartitionedPostProcessor<?>) postProcessor;
			IPartitioning ppPartitioning = getPostProcessorPartitioning(parentPlan, location, measure, pp);
			return getOrCreateExecutionPlan(ppPartitioning);
		}

		return parentPlan;
	}

	/**
	 * Computes the partitioning of a {@link IPartitionedPostProcessor} at a given location.
	 *
	 * @param currentPlan The current execution plan
	 * @param location The location of the retrieval
	 * @param measure The retrieved measure
	 * @param postProcessor The partitioned post processor
	 * @return the partitioning to use
	 * @see IPartitionedPostProcessor#getPartitioningLevels(ILocation)
	 */
	protected IPartitioning getPostProcessorPartitioning(ExecutionPlan currentPlan, ILocation location, IMeasureMember measure, IPartitionedPostProcessor<?> postProcessor) {
		// Starts from the current plan's partitioning fields and adds the datastore partitioning
		// field of each level, when there is one. Skipping negative indices relies on the map
		// returning a negative value for names it does not hold.
		List<? extends ILevelInfo> partLevels = postProcessor.getPartitioningLevels(location);
		if (partLevels != null && !partLevels.isEmpty() && datastoreFieldInformation != null) {
			TObjectIntMap<String> datastorePartFields = datastoreFieldInformation.getPartitioningFields();
			TIntSet commonFields = new QIntSet(-1);
			commonFields.addAll(currentPlan.getPartitioning().getPartitioningFields());
			for (ILevelInfo lvl : partLevels) {
				String lvlName = lvl.getField().getProperty().getName();
				int fieldIdx = datastorePartFields.get(lvlName);
				if (fieldIdx >= 0) {
					commonFields.add(fieldIdx);
				}
			}
			// If the commonFields are not empty, we can create a new sub partitioning
			if (!commonFields.isEmpty()) {
				// The sub-partitioning is always derived from the full provider's partitioning,
				// even when the current plan uses a different one.
				return PartitioningUtil.createSubPartitioning(fullProvider.getPartitioning(), commonFields.toArray());
			} else {
				// otherwise, this is a partition-less calculation
				return NULL_PARTITIONING;
			}
		} else {
			// Without partitioning levels or datastore field information, the post processor stays
			// in the current plan's partitioning.
			return currentPlan.getPartitioning();
		}
	}

	/**
	 * Task that will compute an AggregatesRetrieval
	 */
	protected class RetrieveAggregatesTask extends ARetrieveAggregatesAction<ICellSet> {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** Locations for which the query is sent to obtain partial results */
		protected final Collection<ILocation> locations;

		/** Measures for which the query is sent to obtain partial results */
		protected final Collection<String> measures;

		/**
		 * A task to retrieve aggregates for a given collection of retrievals, across measures and locations
		 *
		 * @param completer A parent to encapsulate asynchronous callbacks
		 * @param locations The locations requested
		 * @param measures The measures requested
		 */
		public RetrieveAggregatesTask(CountedCompleter<?> completer, Collection<ILocation> locations, Collection<String> measures) {
			super(completer, ActivePivotAggregatesRetriever.this, new HashSet<>());
			this.locations = locations;
			// With no measures requested, the count measure is retrieved.
			if (measures == null || measures.isEmpty()) {
				// Default to count.
				this.measures = Collections.singleton("contributors.COUNT");
			} else {
				this.measures = measures;
			}
			// Fills the retrievals set handed to super with one description per location and
			// measure.
			AggregatesRetrievalDescription.toRetrievalsDescription(locations, this.measures, ActivePivotAggregatesRetriever.this.measuresProvider, (Set<IAggregatesRetrievalDescription>) retrievals);
		}

		/**
		 * compute the result of the retrieval
		 */
		@Override
		protected ICellSet computeResult(IActivePivotAggregatesRetriever execPlan) {
			IScopedAggregatesRetrievalResult rawResult = execPlan.getResults(retrievals);
			if (rawResult != null) {
				// The cell set is built only from the requested measures.
				IMeasuresProvider restrictedMeasuresProvider = new RestrictedMeasuresProvider(execPlan.getMeasuresProvider(), measures);
				IScopedCellSet scopedCs = rawResult.toCellSet(restrictedMeasuresProvider);
				return scopedCs.getPartialCellSet(locations, measures);
			}
			// A null raw result yields an empty cell set.
			return new ScopedCellSet();
		}

	}

	/**
	 * Completer launching the execution of all the execution plans, and printing the plan and its timings.
	 */
	protected class ExecutionCompleter extends ContextualCancellableCountedCompleter<Void> {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** Top level retrievals */
		protected final List<IAggregatesRetrieval> topLevelRetrievals;

		/** The time at which the execution begun */
		protected long startTime = 0;

		protected ExecutionCompleter(CancellableCountedCompleter<?> rootParent, List<IAggregatesRetrieval> topLevelRetrievals, IActivePivotContext context) {
			super(rootParent, context);
			this.topLevelRetrievals = topLevelRetrievals;
			CancellableCountedCompleterWithChildren.addChild(rootParent, this);
		}

		protected void computeSafely() throws Throwable {
			// The start time is taken first so printed timings cover the full execution.
			startTime = System.nanoTime();

			// Register this completer as a parent of the top level retrievals
			for (IAggregatesRetrieval topRetr : topLevelRetrievals) {
				// Parents are registered before any plan executes, so each top-level retrieval
				// already has this completer as parent when it runs.
				AAggregatesRetrieval retr = (AAggregatesRetrieval) topRetr;
				retr.addParentRetrieval(this);
			}
			// Print the plan
			ActivePivotAggregatesRetriever retriever = ActivePivotAggregatesRetriever.this;
			// The plan is logged at INFO only when plan printing is enabled. Otherwise OFF
			// suppresses it.
			Level logLevel = retriever.executionPlanPrint ? Level.INFO : Level.OFF;
			if (!Level.OFF.equals(logLevel) && ActivePivotAggregatesRetriever.LOGGER.isLoggable(logLevel)) {
				ActivePivotAggregatesRetriever.LOGGER.log(logLevel, ActivePivotAggregatesRetriever.this.printCurrentPlan(topLevelRetrievals, false, 0, 0));
			}

			// Actually execute the commands of the execution plans
			for (ExecutionPlan plan : retriever.executionPlans.values()) {
				// Every plan is executed, not only the top-level one without partitioning.
				plan.executeAll();
			}
		}

		protected void afterCompute(Throwable t) {
			// Completes this completer once its pending children are done.
			tryComplete();
		}

		@Override
		protected void onCancelledComputation(Throwable t) {
			super.onCancelledComputation(t);
			// Propagate the failure to the parent completer
			getCompleter().completeExceptionally(t);
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// Print the timings
			Level logLevel = executionTimingPrint ? Level.INFO : Level.OFF;
			if (!Level.OFF.equals(logLevel) && ActivePivotAggregatesRetriever.LOGGER.isLoggable(logLevel)) {
				long endTime = System.nanoTime();
				ActivePivotAggregatesRetriever.LOGGER.log(logLevel, ActivePivotAggregatesRetriever.this.printCurrentPlan(topLevelRetrievals, true, startTime, endTime));
			}
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			return super.onExceptionalCompletion(ex, caller);
		}
	}

	/**
	 * Plan provider using the current plan for every measure
	 */
	public class SimpleExecutionPlanProvider implements IExecutionPlanProvider {

		@Override
		public ExecutionPlan getOrCreatePlan(ExecutionPlan currentPlan, IMeasureMember measure) {
			return currentPlan;
		}

		@Override
		public Map<ExecutionPlan, Collection<? extends IMeasureMember>> getExecutionPlans(IPartitioning partitioning, Collection<? extends IMeasureMember> measures) {
			Map<ExecutionPlan, Collection<? extends IMeasureMember>> result = new HashMap<>();
			// getExecutionPlan may return null. A HashMap accepts that as a key, and getResult
			// then reports the measures as missing.
			ExecutionPlan executionPlan = getExecutionPlan(partitioning);
			result.put(executionPlan, measures);
			return result;
		}
	}

	/**
	 * Plan provider that delegates the plans of the shared (non-additional) measures to the shared retriever
	 */
	public class SharingRetrieverExecutionPlanProvider implements IExecutionPlanProvider {

		protected final ActivePivotAggregatesRetriever sharedMeasuresRetriever;

		public SharingRetrieverExecutionPlanProvider(ActivePivotAggregatesRetriever sharedMeasuresRetriever) {
			super();
			this.sharedMeasuresRetriever = sharedMeasuresRetriever;
		}

		@Override
		public ExecutionPlan getOrCreatePlan(ExecutionPlan currentPlan, IMeasureMember measure) {
			// Additional measures stay in this retriever's plans. All other measures go to the
			// shared retriever's plan with the same partitioning.
			boolean additional = measuresProvider.isAdditionalMeasure(measure.getName());
			if (additional) {
				// The check is by reference. A plan already owned by the right retriever is reused
				// as is.
				if (currentPlan.retriever == ActivePivotAggregatesRetriever.this) {
					// No cost in using current plan
					return currentPlan;
				}
				return getOrCreateExecutionPlan(currentPlan.partitioning);
			}
			if (currentPlan.retriever == sharedMeasuresRetriever) {
				// No cost in using current plan
				return currentPlan;
			}
			return sharedMeasuresRetriever.getOrCreateExecutionPlan(currentPlan.partitioning);
		}

		@Override
		public Map<ExecutionPlan, Collection<? extends IMeasureMember>> getExecutionPlans(IPartitioning partitioning, Collection<? extends IMeasureMember> measures) {
			Collection<IMeasureMember> sharedMeasures = new HashSet<>();
			Collection<IMeasureMember> notSharedMeasures = new HashSet<>();
			for (IMeasureMember measure : measures) {
				boolean additional = measuresProvider.isAdditionalMeasure(measure.getName());
				if (additional) {
					notSharedMeasures.add(measure);
				} else {
					sharedMeasures.add(measure);
				}
			}

			// When the matching plan does not exist, the map key is null. Callers then treat those
			// measures as missing.
			Map<ExecutionPlan, Collection<? extends IMeasureMember>> result = new HashMap<>();
			if (!sharedMeasures.isEmpty()) {
				result.put(sharedMeasuresRetriever.getExecutionPlan(partitioning), sharedMeasures);
			}
			if (!notSharedMeasures.isEmpty()) {
				result.put(getExecutionPlan(partitioning), notSharedMeasures);
			}
			return result;
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName()).append(" : ").append(getName());
		return b.toString();
	}

	/**
	 * Convert a {@link IAggregatesRetrieval} array to its equivalent {@link CancellableCountedCompleter} array.
	 *
	 * @param array A valid {@link IAggregatesRetrieval} array
	 * @return An equivalent {@link CancellableCountedCompleter} array.
	 */
	public static <T extends IAggregatesRetrieval> CancellableCountedCompleter<?>[] toCompletersArray(T[] array) {
		int len = array.length;
		// Each element must be a CancellableCountedCompleter, or the cast throws. Null elements
		// stay null.
		CancellableCountedCompleter<?>[] result = new CancellableCountedCompleter[len];
		for (int i = 0; i < len; i++) {
			result[i] = (CancellableCountedCompleter<?>) array[i];
		}
		return result;
	}

	/** Performance stats about planification/execution */
	protected static class Statistics {
		/** Time in ms spent planning retrievals */
		long prefetchTime = 0;
		/** Time in ms spent finalizing the planning */
		long finalizationTime = 0;
		/**
		 * Time in ms spent creating the execution contexts.
		 */
		long execContextCreationTime = 0;

	}

	public static class ExecutionPlanComparator implements Comparator<ExecutionPlan> {

		public static ExecutionPlanComparator INSTANCE = new ExecutionPlanComparator();

		private ExecutionPlanComparator() {
		}

		@Override
		public int compare(ExecutionPlan p1, ExecutionPlan p2) {

			// Distributed plans are placed before every other plan. This check runs before any
			// field or partition count is compared.
			if (p1.isDistributedExecutionPlan()) {
				return -1;
			} else if (p2.isDistributedExecutionPlan()) {
				return 1;
			}
			// Plans with more partitioning fields come first
			int partitionFields = -Integer.compare(p1.partitioning.getPartitioningFields().length, p2.partitioning.getPartitioningFields().length);
			// Then plans with more partitions come first
			return partitionFields != 0 ? partitionFields : -Integer.compare(p1.maxNumPartitions, p2.maxNumPartitions);
		}

	}

	/**
	 * Interface for an object controlling which execution plans will be used to plan the execution.
	 */
	public interface IExecutionPlanProvider {

		/**
		 * Retrieves or creates an execution plan
		 *
		 * @param currentPlan The current execution plan
		 * @param measure The measure to plan
		 * @return The plan to use for the measure (possibly the current plan)
		 */
		ExecutionPlan getOrCreatePlan(ExecutionPlan currentPlan, IMeasureMember measure);

		/**
		 * Retrieves the appropriate execution plans and the measures that each of them should cover
		 *
		 * @param partitioning The partitioning of the plan
		 * @param measures The measures to be retrieved
		 * @return The measures to retrieve from each plan
		 */
		Map<ExecutionPlan, Collection<? extends IMeasureMember>> getExecutionPlans(IPartitioning partitioning, Collection<? extends IMeasureMember> measures);
	}
}
