package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extension of {@link AggregatesRetrievalCreator} which check if retrievals are
 * cached and use and potentially compute and populate the cache accordingly.
 */
public class CachedAggregatesRetrievalCreator extends AggregatesRetrievalCreator {
    
    private static final Logger LOGGER = Logger.getLogger(CachedAggregatesRetrievalCreator.class.getName());

    /** The underlying retrieval creator that will be used when computing uncached locations/measures. */
    protected final AggregatesRetrievalCreator underlyingCreator;

    /** {@link IContextSnapshot} for the current query. */
    protected final IContextSnapshot contextSnapshot;

    /** {@link QueryContext} for the current query. */
    protected final QueryContext queryContext;

    /** Cache which can store either primitive or post-processed aggregates, depending on the key class. */
    protected final IAggregatesCache<ICachedAggregates> cache;

    /** The {@link IMeasuresProvider} for the current query. */
    protected final IMeasuresProvider measuresProvider;


    public CachedAggregatesRetrievalCreator(AggregatesRetrievalCreator underlyingCreator,
            IContext context,
            IContextSnapshot contextSnapshot,
            IAggregatesCache<ICachedAggregates> cache,
            IMeasuresProvider measuresProvider) {

        super(underlyingCreator.plan);
        this.underlyingCreator = underlyingCreator;
        this.contextSnapshot = contextSnapshot;
        this.cache = cache;
        this.measuresProvider = measuresProvider;

        // The current plan should be the top-level plan
        if (underlyingCreator.plan.partitioning != ConstantPartitioning.INSTANCE) {
            // This is thrown after the fields are set but before any query context is created or
            // read.
            throw new IllegalStateException("Only the top-level partitioned plan can be cached. Current partitioning: " + underlyingCreator.plan.partitioning);
        }

        // Get the query context from the Query Cache, create it if it doesn't exist yet.
        IQueryCache queryCache = context.get(IQueryCache.class);
        // The query context is stored once per query cache. The first creator of a query creates
        // and populates it, and later creators reuse that instance, so all of them compare against
        // the same query id.
        createQueryContext(queryCache);
        // The cast relies on createQueryContext having stored a QueryContext under this key.
        this.queryContext = (QueryContext) queryCache.get(QueryContext.class);
    }

    /**
     * Creates the query context associated to this query if it is not already created
     *
     * @param queryCache The query cache of which the query context should store the snapshot time.
     * @return True if the query context is created, false if it already existed
     * @see IQueryCache
     */
    protected boolean createQueryContext(IQueryCache queryCache) {
        if (!queryCache.containsKey(QueryContext.class)) {
            QueryContext context = new QueryContext();
            cache.populateQueryCacheContext(context);
            queryCache.put(QueryContext.class, context);
            return true;
        } else {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public IPrimitiveRetrieval[] createFinalPrimitiveRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location, Collection<? extends IMeasureMember> measures) {

        // We expect to receive only one execution per location
        CancellableCountedCompleter<?> parent = parents[0];
        // A null parent yields a single null slot rather than an empty array, keeping one slot per
        // location.
        if (parent == null) {
            return new IPrimitiveRetrieval[] { null };
        }

        // Bind local references to final fields.
        final IAggregatesCache<ICachedAggregates> cache = this.cache;

        final PrimitiveAggregatesCacheRetrieval retrieval = new PrimitiveAggregatesCacheRetrieval(
                parent,
                plan,
                location,
                this.cache,
                queryContext);

        final Map<IMeasureMember, ICachedAggregates> cachedAggregates = new HashMap<>();
        boolean notAllMeasuresInCache = false;
        boolean notCacheMeasures = false;
        // The discarded check, the shouldCacheMeasure checks and all lookups and entry inserts run
        // within one read-lock hold. The early return below also runs inside it, so the underlying
        // creator is called before finally releases the lock.
        cache.acquireReadLock();
        try {
            for (IMeasureMember measure : measures) {
                if (!this.cache.shouldCacheMeasure(measure)) {
                    notCacheMeasures = true;
                    break;
                }
            }
            // If the cache is destroyed, or some measures should not be cached, or there are no measures, we just return the underlying retrieval
            if (cache.isDiscarded() || notCacheMeasures || measures.isEmpty()) {
                // Undo the link to parent made when the cache retrieval was built, so parent does
                // not wait for a retrieval that will never run.
                retrieval.removeParentRetrieval(parent);
                return underlyingCreator.createFinalPrimitiveRetrievals(parents, location, measures);
            }

            // Every measure is looked up, even after a miss, because each lookup registers its key
            // on the retrieval, either as an entry this query will fill or as non-cacheable. On
            // any miss the hits collected in cachedAggregates are not used, and the underlying
            // creator below receives all the measures.
            for (IMeasureMember measure : measures) {
                final IAggregatesCache.IAggregatesCacheKey key = cache.createCacheKey(location, measure, contextSnapshot, queryContext);
                final ICachedAggregates cachedAggregate = getAggregate(key, retrieval);
                if (cachedAggregate == null) {
                    notAllMeasuresInCache = true;
                } else {
                    cachedAggregates.put(measure, cachedAggregate);
                }
            }
        } finally {
            cache.releaseReadLock();
        }

        if (!notAllMeasuresInCache) {
            // If all measures are cached, we can return a PrimitiveCombiner and discard the created AggregatesCacheRetrieval (unlike other queries, no child has been attached to it)

            final PrimitiveAggregatesCacheCombiner combiner = new PrimitiveAggregatesCacheCombiner(
                    parent,
                    plan,
                    location,
                    cachedAggregates,
                    cache,
                    queryContext);

            retrieval.removeParentRetrieval(parent);

            return new IPrimitiveRetrieval[] { combiner };
        }

        // If some measures are not cached, we need to compute them with the underlying creator
        // We have to attach the AggregatesCacheRetrieval before it got any child retrieval creator attached
        // Otherwise it might be marked as "done" don't wait for the AggregatesCacheRetrieval itself anymore.
        final PrimitiveAggregatesCacheRetrieval[] retrievals = { retrieval };
        // The cache retrieval, not the original parent, is passed as the parent. The underlying
        // work is attached under it, and it is not counted done before that work exists.
        final IPrimitiveRetrieval[] underlyingRetrievals = underlyingCreator.createFinalPrimitiveRetrievals(retrievals, location, measures);
        if (underlyingRetrievals.length == 0) {
            // No underlying retrievals, it means that this retrieval has no work to do.
            // We can remove this aggregate retrieval, it has no child attached so it will be garbage collected without any problem.
            retrieval.removeParentRetrieval(parent);
            // One null slot, the same shape as the null-parent case above.
            return new IPrimitiveRetrieval[] { null };
        }

        assert underlyingRetrievals.length == 1 : "Unexpected number of underlying retrievals: " + Arrays.toString(underlyingRetrievals);
        retrieval.setUnderlyingRetrieval(underlyingRetrievals[0]);
        // The caller gets the cache retrieval in place of the underlying one. It runs the
        // underlying retrieval and passes on the result, restricted to its measures.
        return retrievals;
    }

    /** {@inheritDoc} */
    @Override
    public PostProcessedPlanningResult createPostProcessedRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location, IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {

        // We expect to receive only one execution per location
        CancellableCountedCompleter<?> parent = parents[0];
        // With a null parent there is nothing to plan, and callers get null instead of a planning
        // result.
        if (parent == null) {
            return null;
        }

        // Bind the field to a local reference
        final IAggregatesCache<ICachedAggregates> cache = this.cache;

        // One PostProcessedCacheRetrieval will suffice to handle that location/measure PP
        final PostProcessedCacheRetrieval retrieval = new PostProcessedCacheRetrieval(
                plan,
                parent,
                location,
                measure,
                postProcessor,
                this.cache,
                queryContext);

        ICachedAggregates cachedAggregate = null;
        cache.acquireReadLock();
        try {
            // If the cache is destroyed or the measure should not be cached, we just return the underlying retrieval
            if (cache.isDiscarded() || !this.cache.shouldCacheMeasure(measure)) {
                // The unused cache retrieval is detached from parent before delegating. The read
                // lock stays held until finally.
                retrieval.removeParentRetrieval(parent);
                return underlyingCreator.createPostProcessedRetrievals(parents, location, measure, postProcessor);
            }

            final IAggregatesCache.IAggregatesCacheKey key = cache.createCacheKey(location, measure, contextSnapshot, queryContext);
            cachedAggregate = getAggregate(key, retrieval);
        } finally {
            cache.releaseReadLock();
        }

        if (cachedAggregate != null) {
            // We found the location/measure PP result, we just need to submit a task to write down the ICachedAggregates content in the PostProcessedResultWriter

            final PostProcessedCachedAggregatesWriter writer = new PostProcessedCachedAggregatesWriter(
                    parent,
                    plan,
                    location,
                    measure,
                    postProcessor,
                    cachedAggregate);

            retrieval.removeParentRetrieval(parent);
            return new PostProcessedPlanningResult(plan, new IPostProcessedRetrieval[] { writer });
        }
        // We have to attach the PostProcessedCacheRetrieval before it got any child retrieval creator attached
        // Otherwise it might be marked as "done" don't wait for the PostProcessedCacheRetrieval itself anymore.
        final PostProcessedCacheRetrieval[] retrievals = { retrieval };
        final PostProcessedPlanningResult underlyingResult = underlyingCreator.createPostProcessedRetrievals(retrievals, location, measure, postProcessor);

        // Contribute the underlying retrievals of the PP as temporary primitive retrievals of the plan.
        plan.contributeTemporaryPrimitiveRetrieval(ActivePivotAggregatesRetriever.toCompletersArray(underlyingResult.resultRetrievals), location, null);
        // Only the first underlying retrieval is wrapped. With an empty resultRetrievals array
        // this throws ArrayIndexOutOfBoundsException.
        retrieval.setUnderlyingRetrieval(underlyingResult.resultRetrievals[0]);
        return new PostProcessedPlanningResult(underlyingResult, retrievals);
    }

    /**
     * Retrieves the aggregates by querying the cache with the given <code>key</code>.
     * Handles the case when the value associated to the key was computed by a different query.
     * If we couldn't retrieve the aggregate from the cache (it does not exist cannot be used), then this method will tell
     * the given <code>retrieval</code> that it cannot cache the result of the given <code>key</code>.
     *
     * @param key The key under which to store the result.
     * @param retrieval The retrieval which attempts to retrieve the <code>key</code>
     * @return The aggregates retrieved in the cache, if any, <code>null</code> if the cache cannot be used.
     */
    protected ICachedAggregates getAggregate(IAggregatesCache.IAggregatesCacheKey key, CacheRetrieval retrieval) {
        // This is checked before any cache access, so additional measures never get an entry. The
        // key is still reported to the retrieval as non-cacheable.
        if (measuresProvider.isAdditionalMeasure(key.getMeasure().getName())) {
            // Additional measures can't use the cache.
            retrieval.addNonCacheableElement(key);
            return null;
        }
        ICachedAggregates cachedObject = (ICachedAggregates) cache.getValue(key);
        if (cachedObject == null) {
            // On a miss the retrieval itself is stored as the entry's value, so other queries
            // asking for the same key find this in-flight retrieval and can wait on it. A non-null
            // return means another thread stored an entry between getValue and this call.
            cachedObject = (ICachedAggregates) cache.putIfAbsent(key, retrieval, retrieval.getSize(), false);
            if (cachedObject == null) {
                // The key was not present in the cache, we can use it
                retrieval.addElement(key);
                return null;
            }
            // If another thread put an entry in the cache before we actually waited for its value, we fall back to the case where the entry was already in cache.
        }
        switch (getStatus(cachedObject)) {
        case SAME_QUERY:
            LOGGER.log(Level.FINE, "EXC_ACACHE_MULTIPLE_CALC", new Object[] { key.getMeasure().getName(), key.getLocation() });
            // We don't wait for the value of aggregates in the same query than the current one, it would deadlock.
            // We also inform the retrieval that it cannot cache the result of this key as it won't be able to access the one computed by the other query.
            retrieval.addNonCacheableElement(key);
            return null;
        case INVALID:
            // The CachedAggregate is not valid anymore (cancelled or deleted), remove it and compute it again.
            cache.remove(key, cachedObject);
            // This repeats the whole lookup, so the removed entry can be replaced by this
            // retrieval as the new in-flight entry, or by an entry another thread stored
            // meanwhile.
            return getAggregate(key, retrieval);
        default:
        }
        // At his point, cacheObject is not null and coming from another query.
        return cachedObject;
    }

    /**
     * Retrieve the status of the given cached aggregate.
     *
     * @param cachedObject Cached aggregate to check.
     * @return The status of the given aggregates (valid, invalid, same query, ...)
     */
    protected CachedAggregatesStatus getStatus(ICachedAggregates cachedObject) {
        if (cachedObject == null) {
            return CachedAggregatesStatus.INVALID;
        } else if (cachedObject.getComputingQueryId() == queryContext.getQueryId()) {
            return CachedAggregatesStatus.SAME_QUERY;
        } else if (cachedObject instanceof CacheRetrieval && ((CacheRetrieval)cachedObject).getInterruptor().isInterrupted()) {
            return CachedAggregatesStatus.INVALID;
        }
        return CachedAggregatesStatus.VALID;
    }

    /**
     * Retrieval to get the aggregates of a location's measure from the cache.
     */
    protected class PrimitiveAggregatesCacheRetrieval extends CacheRetrieval implements IPrimitiveRetrieval {
        private static final long serialVersionUID = 1L;

        protected IPrimitiveRetrieval underlyingRetrieval;

        public PrimitiveAggregatesCacheRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, IAggregatesCache<ICachedAggregates> cache, QueryContext queryContext) {
            super(parent, executionPlan, location, cache, queryContext);
        }

        /**
         * Sets the underlying retrieval to get the measures that are not in cache.
         *
         * @param retrieval The retrieval that computes the measures which are not in cache.
         */
        public void setUnderlyingRetrieval(IPrimitiveRetrieval retrieval) {
            this.underlyingRetrieval = retrieval;
        }

        @Override
        public IMixedWorkloadPool getMixedWorkloadPool() {
            assert underlyingRetrieval != null : "Getting the pool should only be called after the underlying retrieval is set.";
            return underlyingRetrieval.getMixedWorkloadPool();
        }

        @Override
        public void addMeasure(IMeasureMember measure) {
            assert underlyingRetrieval != null : "Cannot add measure while underlying retrieval has not yet been set.";
            underlyingRetrieval.addMeasure(measure);
        }

        @Override
        public Collection<? extends IMeasureMember> getMeasures() {
            // This returns null, not an empty collection, before setUnderlyingRetrieval, so
            // callers at that stage must handle null.
            if (underlyingRetrieval == null) {
                LOGGER.warning("Tried to call getMeasures() on a cached retrieval for which the underlying retrieval was not yet set.");
                return null;
            }
            return underlyingRetrieval.getMeasures();
        }

        @Override
        public void clearMeasures() {
            assert underlyingRetrieval != null : "Cannot clear measures while underlying retrieval has not yet been set.";
            underlyingRetrieval.clearMeasures();
        }

        @Override
        public void addNonCacheableElement(IAggregatesCache.IAggregatesCacheKey key) {
            // Nothing to track for non cacheable elements in this retrieval.
        }

        protected void computeSafely() throws Throwable {
            startElapsedTimer();

            assert underlyingRetrieval != null : "Cannot execute while underlying retrieval has not yet been set.";
            underlyingRetrieval.syncExec();
        }

        @Override
        protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
            // This is reached only on the miss path, where the underlying retrieval is the single
            // child. Any other child count throws rather than picking one of several results.
            if (children.size() != 1) {
                throw new QuartetRuntimeException("A PrimitiveCacheRetrieval that does not compute its result from the cached aggregates "
                        + "is supposed to use the result from its (existing and unique) child retrieval. "
                        + this + " has an incorrect number of children retrievals : " + children.size() + "\n" + children);
            }
            AAggregatesRetrieval childRetrieval = (AAggregatesRetrieval) children.get(0);
            setRawResult(childRetrieval.getResult());
            super.onRegularCompletion(caller);
        }

        @Override
        protected void setRawResult(IInternalAggregatesRetrievalResult result) {
            stopElapsedTimer();
            if (result != null) {
                // The child may carry more measures than this retrieval exposes, so the result is
                // cut to getMeasures(). A null result is replaced by a new
                // PointListRetrievalResult for this location and these measures.
                this.result = result.restrictToMeasures(getMeasures());
            } else {
                this.result = new PointListRetrievalResult(location, getMeasures());
            }
        }

        @Override
        public IInternalAggregatesRetrievalResult getFullResult() {
            return getRawResult();
        }

        @Override
        public IHierarchicalMapping getHierarchicalMapping() {
            // Unlike the methods above there is no assertion here, so this throws
            // NullPointerException if called before setUnderlyingRetrieval.
            return underlyingRetrieval.getHierarchicalMapping();
        }

        @Override
        public void tryComplete(IInternalAggregatesRetrievalResult result) {
            setRawResult(result);
            tryComplete();
        }

        @Override
        protected void onCancelledComputation(Throwable t) {
            // Simply force the underlying retrieval computation
            underlyingRetrieval.syncExec();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(this.getClass().getSimpleName() + ": [ location = " + getLocation());
            builder.append(", measures = ");
            if (underlyingRetrieval == null) {
                builder.append("NO UNDERLYING RETRIEVAL");
            } else {
                final Collection<? extends IMeasureMember> measures = getMeasures();
                // "NONE" is appended and the loop below then adds nothing.
                if (measures.isEmpty()) {
                    builder.append("NONE");
                }
                final Iterator<? extends IMeasureMember> iterator = measures.iterator();
                while (iterator.hasNext()) {
                    builder.append(iterator.next());
                    if (iterator.hasNext()) {
                        builder.append(", ");
                    }
                }
            }
            builder.append("]");
            return builder.toString();
        }

        @Override
        protected IColumn<? extends IAggregatesRetrieval[]> getRetrievalsColumn(ExecutionPlan executionPlan) {
            return executionPlan.primitiveRetrievals;
        }

        @Override
        protected IInternalAggregatesRetrievalResult getCacheableResult(IInternalAggregatesRetrievalResult result, IMeasureMember measure) {
            // We limit the result of this retrieval to the computed measures to decrease the amount of data kept in cache.
            // We also clone the list of points so the main query that create this retrieval can close its result without closing all the aggregates results that are kept in cache.
            return result.restrictToMeasures(Collections.singleton(measure)).clonePrimitives();
        }

        @Override
        protected Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
            Collection<AAggregatesRetrieval> subtaskRetrievals = super.getSubtaskRetrievals();
            // Ignore measures that are already in cache because they will not be computed.
            for (Iterator<AAggregatesRetrieval> it = subtaskRetrievals.iterator(); it.hasNext();) {
                AAggregatesRetrieval retr = it.next();
                if(retr != null && retr instanceof PrimitiveAggregatesCacheCombiner) {
                    it.remove();
                }
            }
            return subtaskRetrievals;
        }

        @Override
        public Set<IAggregatesRetrieval> getContributingChildren() {
            return Collections.singleton(underlyingRetrieval);
        }
    }

    /**
     * Retrieval that combines all the cached aggregates from what we found in the cache.
     */
    static class PrimitiveAggregatesCacheCombiner extends CacheRetrieval implements IPrimitiveRetrieval {
        private static final long serialVersionUID = 1L;

        protected final Map<IMeasureMember, ICachedAggregates> cachedAggregates;
        protected final IHierarchicalMapping mapping;
        protected static final AtomicInteger roundRobinCounter = new AtomicInteger(0);
        protected int poolId;

        public PrimitiveAggregatesCacheCombiner(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location,
                Map<IMeasureMember, ICachedAggregates> cachedAggregates, IAggregatesCache<ICachedAggregates> cache, QueryContext queryContext) {
            super(parent, executionPlan, location, cache, queryContext);
            this.cachedAggregates = cachedAggregates;
            mapping = this.executionPlan.getRetriever().getHierarchicalMapping();
            // The counter is static and shared by all combiners. With 4 pools, successive
            // combiners get pool ids 0, 1, 2, 3, 0, and so on.
            poolId = Math.floorMod(roundRobinCounter.getAndIncrement(), QFSPools.getPoolCount());
        }

        @Override
        public void addMeasure(IMeasureMember measure) {
            // Adding a measure that is already held is a no-op. Only new measures are refused.
            if (!getMeasures().contains(measure)) {
                // The combiner only handles the measures found in cache.
                throw new UnsupportedOperationException("Cannot add new measure to a " + this.getClass().getSimpleName());
            }
        }

        @Override
        public Collection<? extends IMeasureMember> getMeasures() {
            return cachedAggregates.keySet();
        }

        @Override
        public void clearMeasures() {
            // This clears the same map that getMeasures() returns, leaving the combiner with no
            // measures.
            cachedAggregates.clear();
        }

        @Override
        public void addNonCacheableElement(IAggregatesCache.IAggregatesCacheKey key) {
            // Nothing to track for non cacheable elements in this retrieval.
        }

        /**
         * No values are read here. Entries that are already finished aggregates are not registered
         * and are read directly in onRegularCompletion.
         */
        protected void computeSafely() throws Throwable {
            // If one of the in-cache aggregates is still computed by a retrieval, attach the current retrieval as a parent of this aggregate retrieval
            // so that after completion, the aggregate retrieval will notify us to wake up the current combiner.
            for (ICachedAggregates cachedAgg: cachedAggregates.values()) {
                // The cachedAggregate value is not necessarily a CacheRetrieval.
                if (cachedAgg instanceof CacheRetrieval) {
                    ((CacheRetrieval) cachedAgg).addInFlightParentRetrieval(this);
                }
            }
        }

        @Override
        protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
            startElapsedTimer();
            // toArray into an IAggregatedMeasure[] requires every cached measure to be an
            // IAggregatedMeasure. Any other measure type makes it throw ArrayStoreException.
            IInternalAggregatesRetrievalResult combinedResult = new PointListRetrievalResult(getLocation(), getMeasures().toArray(new IAggregatedMeasure[getMeasures().size()]));
            for (Map.Entry<IMeasureMember, ICachedAggregates> entry : cachedAggregates.entrySet()) {
                final IMeasureMember measure = entry.getKey();
                final ICachedAggregates aggregates = entry.getValue();
                // combinePrimitives returns the result to continue with, so the variable is
                // reassigned for each measure, folding entries in map iteration order.
                combinedResult = aggregates.combinePrimitives(measure, combinedResult);

            }
            setRawResult(combinedResult);
        }

        @Override
        protected void unplan() {
            // This retrieval cannot be unplanned.
            throw new UnsupportedOperationException("Cache combiner should not be unplanned.");
        }

        @Override
        protected IColumn<? extends IAggregatesRetrieval[]> getRetrievalsColumn(ExecutionPlan executionPlan) {
            return executionPlan.primitiveRetrievals;
        }

        @Override
        protected IInternalAggregatesRetrievalResult getCacheableResult(IInternalAggregatesRetrievalResult result, IMeasureMember measure) {
            throw new UnsupportedOperationException("The cache combiner is not supposed to cache its results");
        }

        @Override
        public Set<IAggregatesRetrieval> getContributingChildren() {
            return Collections.emptySet();
        }

        @Override
        public IInternalAggregatesRetrievalResult getFullResult() {
            return getRawResult();
        }

        @Override
        public IHierarchicalMapping getHierarchicalMapping() {
            return mapping;
        }

        @Override
        public void tryComplete(IInternalAggregatesRetrievalResult result) {
            setRawResult(result);
            tryComplete();
        }

        @Override
        public IMixedWorkloadPool getMixedWorkloadPool() {
            // Combiners are spread over the pools in round-robin order.
            return QFSPools.getMixedWorkloadPool(poolId);
        }
    }

    /**
     * Cache retrieval for post-processed aggregates retrieval, which will be used to store the PP underlying aggregates in cache,
     * in order to re-use them again in other queries.
     */
    protected class PostProcessedCacheRetrieval extends CacheRetrieval implements IPostProcessedRetrieval {
        private static final long serialVersionUID = 1L;
        
        protected final IPostProcessedMeasure<?> measure;
        protected final IPostProcessor<?> postProcessor;

        protected IPostProcessedRetrieval underlyingRetrieval;

        public PostProcessedCacheRetrieval(
                ExecutionPlan executionPlan,
                CancellableCountedCompleter<?> parent,
                IScopeLocation location,
                IPostProcessedMeasure<?> measure,
                IPostProcessor<?> postProcessor,
                IAggregatesCache<ICachedAggregates> cache,
                QueryContext queryContext) {

            super(parent, executionPlan, location, cache, queryContext);

            this.measure = measure;
            this.postProcessor = postProcessor;
        }

        /**
         * Sets the underlying PostProcessedRetrieval of which we are waiting the result.
         *
         * @param retrieval The retrieval that computes the post-processed aggregates.
         */
        public void setUnderlyingRetrieval(IPostProcessedRetrieval retrieval) {
            this.underlyingRetrieval = retrieval;
        }

        public IPostProcessor<?> getPostProcessor() {
            return postProcessor;
        }

        @Override
        public IPostProcessedMeasure<?> getMeasure() {
            return measure;
        }

        @Override
        public Collection<? extends IPostProcessedMeasure<?>> getMeasures() {
            return Collections.singleton(measure);
        }

        @Override
        public void addElement(IAggregatesCache.IAggregatesCacheKey key) {
            checkKey(key);
            super.addElement(key);
        }

        @Override
        public void addNonCacheableElement(IAggregatesCache.IAggregatesCacheKey key) {
            // Nothing is recorded for the key, but it is still validated.
            checkKey(key);
        }

        protected void checkKey(IAggregatesCache.IAggregatesCacheKey key) {
            final IPostProcessedMeasure<?> measure = this.measure;
            final ILocation location = this.location;

            // Only the key for this retrieval's own measure and location is accepted. Any other
            // key throws, for cacheable and non-cacheable registrations alike.
            if (key.getMeasure().equals(measure)
                    && key.getLocation().equals(location)) {
                // If we have the same location and measure as the current cache key, the call is legit.
                return;
            }
            throw new QuartetRuntimeException("The key for measure " + key.getMeasure() + " and location " + key.getLocation() + " does not match the associated retrieval for measure " + measure + " and location " + location);
        }

        /**
         * No elapsed timer is started here. Timing starts in onRegularCompletion.
         */
        protected void computeSafely() {
            underlyingRetrieval.syncExec();
        }

        @Override
        public boolean shouldPlanPrefetchers() {
            return underlyingRetrieval.shouldPlanPrefetchers();
        }

        @Override
        protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
            startElapsedTimer();
            setRawResult(underlyingRetrieval.getResult());
            super.onRegularCompletion(caller);
        }

        @Override
        protected void onCancelledComputation(Throwable t) {
            // Simply force the underlying retrieval computation
            underlyingRetrieval.syncExec();
        }

        @Override
        protected IColumn<? extends IAggregatesRetrieval[]> getRetrievalsColumn(ExecutionPlan executionPlan) {
            // This retrieval is registered in the plan's column for its post-processed measure,
            // not in the primitive retrievals column.
            return executionPlan.getPostProcessedRetrievalsColumn(getMeasure());
        }

        @Override
        protected IInternalAggregatesRetrievalResult getCacheableResult(IInternalAggregatesRetrievalResult result, IMeasureMember measure) {
            // Unlike the primitive cache retrieval, the result is not copied with clonePrimitives
            // before being cached.
            return result.restrictToMeasures(Collections.singleton(measure));
        }

        @Override
        public Set<IAggregatesRetrieval> getContributingChildren() {
            return Collections.singleton(underlyingRetrieval);
        }
    }
    
    /**
     * Task which writes the result of the underlying aggregates retrieved from the cache.
     */
    protected class PostProcessedCachedAggregatesWriter extends APostProcessedRetrieval {
        private static final long serialVersionUID = 1L;

        protected final ICachedAggregates cachedAggregates;
        
        public PostProcessedCachedAggregatesWriter(CancellableCountedCompleter<?> parent,
                                                   ExecutionPlan executionPlan,
                                                   IScopeLocation location,
                                                   IPostProcessedMeasure<?> measure,
                                                   IPostProcessor<?> postProcessor,
                                                   ICachedAggregates cachedAggregates) {
            super(parent, executionPlan, location, 0, measure, postProcessor);

            this.cachedAggregates = cachedAggregates;
            // The writer is registered at construction so it is told when an in-flight computation
            // of the entry completes. Finished aggregates need no registration.
            if (cachedAggregates instanceof CacheRetrieval) {
                ((CacheRetrieval) cachedAggregates).addInFlightParentRetrieval(this);
            }
        }
        
        @Override
        public boolean shouldPlanPrefetchers() {
            // The data comes from the cache, so no prefetchers are planned for this location.
            return false;
        }

        @Override
        protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
            startElapsedTimer();

            final ICompletablePostProcessedRetrievalResultWriter writer = CachedAggregatesRetrievalCreator.this.plan.getRetriever().createPostProcessedResultWriter(this, null, 0);
            // This writes the cached content for this measure into the writer, and complete()
            // below then produces the result.
            cachedAggregates.contributeToRetrieval(measure, writer);

            setRawResult(writer.complete());
            super.onRegularCompletion(caller);
        }

        @Override
        public Set<IAggregatesRetrieval> getContributingChildren() {
            if (cachedAggregates instanceof CacheRetrieval) {
                return Collections.singleton((CacheRetrieval) cachedAggregates);
            }
            return Collections.emptySet();
        }
    }

    /**
     * Enumeration of the different states in which an entry of the aggregates cache can be.
     */
    protected static enum CachedAggregatesStatus {
        /** Normal state, the stored aggregates can still be used. **/
        VALID,
        /** Another retrieval running within the very same query attempts to access this entry (which is a deadlock).**/
        SAME_QUERY,
        /** The computation of this stored aggregates has been an error/cancelled by a previous query. The old entry needs to be cleared and the current retrieval will attempt to compute the value on its own.**/
        INVALID
    }
}
