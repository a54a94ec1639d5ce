package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveAction;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache.IAggregatesCacheKey;
import com.syvirel.biz.pivot.query.aggregates.IBufferedCellSetWriterFactory;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * <p>
 * {@link CacheRetrieval} is an aggregates retrieval task that stores the
 * retrieved values of the elements registered with {@link #addElement} into the
 * {@link IAggregatesCache cache}.
 * <p>
 * The cache maintenance is done asynchronously once the retrieval has
 * completed: each registered key is either put in the cache, or removed from it
 * when the cache capacity is 0. The maintenance stops if the cache version
 * changes.
 * <p>
 * The result of a {@link CacheRetrieval} is provided via {@link #writeResult},
 * {@link #combinePrimitives} and {@link #contributeToRetrieval}.
 */
abstract class CacheRetrieval extends AAggregatesRetrievalWithResult implements ICachedAggregates {
	
	/** Serialization version */
	protected static final long serialVersionUID = 1L;
	
	/**
	 * Keys of the elements that this task should put in the cache.
	 */
	protected final Set<IAggregatesCacheKey> keys = new HashSet<IAggregatesCacheKey>();
	
	/**
	 * the aggregates cache
	 */
	protected final IAggregatesCache<ICachedAggregates> cache;
	
	/**
	 * The query context
	 */
	protected final QueryContext queryContext;
	
	/**
	 * Main constructor
	 *
	 * @param parent The parent task
	 * @param scope The scope
	 * @param executionPlan The parent execution plan
	 * @param cache Aggregate cache
	 * @param queryContext The query context
	 */
	protected CacheRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation scope, IAggregatesCache<ICachedAggregates> cache, QueryContext queryContext) {
		super(parent, executionPlan, scope, 0);
		this.cache = cache;
		this.queryContext = queryContext;
	}
	
	/**
	 * Register the key of an element that this task should put in the cache.
	 * @param key The key, whose location must be the location of this retrieval
	 */
	public void addElement(IAggregatesCacheKey key) {
		// A key at another location is rejected and not recorded. Duplicate keys collapse in the
		// set, so each is maintained once.
		if(!key.getLocation().equals(getLocation())) {
			throw new IllegalArgumentException("All keys for the CacheRetrieval must be of scope " + getLocation() + " : trying to add key with location " + key.getLocation());
		}
		this.keys.add(key);
	}
	
	/**
	 * Indicate that a given measure is known to have a value for some leaf, but cannot be cached over the scope of this retrieval.
	 * @param key The key of the element
	 */
	public abstract void addNonCacheableElement(IAggregatesCacheKey key);
	
	/**
	 * Try to complete this task once it has been computed.
	 * @param t The exception raised during the computation, if any
	 */
	protected void afterCompute(Throwable t) {
		tryComplete();
	}
	
	/**
	 * Do the cache maintenance of the elements required by the parent retrieval.
	 */
	protected void doCacheMaintenanceAsync() {
		// With no measures nothing is maintained, even if keys were registered.
		if(getMeasures() == null || getMeasures().isEmpty()) {
			// nothing to do for an empty retrieval
			return;
		}
		MaintainCacheProcedure cacheMaintenance = new MaintainCacheProcedure();
		// use fork if we are within a ForkJoinPool , e.g. running inside
		// a pivot thread, invoke in other cases.
		if(ForkJoinTask.inForkJoinPool()) {
			// Forking returns at once and leaves maintenance to the pool. Invoking runs it in the
			// calling thread, so completion below waits until maintenance has finished.
			cacheMaintenance.fork();
		}
		else {
			cacheMaintenance.invoke();
		}
	}
	

	@Override
	public int getComputingQueryId() {
		return queryContext.getQueryId();
	}

	/**
	 * The retrieval is only a placeholder. The real size is reported by the
	 * CachedAggregatesRetrievalResult built in addToCache.
	 */
	@Override
	public int getSize() {
		// this element itself takes no space in the cache
		return 0;
	}

	@Override
	public IInternalAggregatesRetrievalResult combinePrimitives(IMeasureMember measure, IInternalAggregatesRetrievalResult resultToCombineWith) {
		// get data in readable form
		IInternalAggregatesRetrievalResult result = getResult();
		if(result == null) {
			return resultToCombineWith;
		}
		// Only the requested measure is kept, so other measures of this retrieval never leak into
		// the combined result.
		IInternalAggregatesRetrievalResult restrictedRetrievalResult = result.restrictToMeasures(Collections.singleton(measure));
		
		// if there is no result to combine with, just return the restricted result
		if (resultToCombineWith == null) {
			return restrictedRetrievalResult;
		}
		
		// merge both results into a copy
		return resultToCombineWith.mergeByCopying(restrictedRetrievalResult);
	}
	
	@Override
	public void writeResult(IMeasureMember measure, final IBufferedCellSetWriterFactory writerFactory) {
		final IInternalAggregatesRetrievalResult result = getResult();
		if(result == null) {
			// no result -> nothing to write for this measure
			return;
		}
		// create a point writer 
		final IBufferedCellSetWriter cellSetWriter = writerFactory.createBufferedCellSetWriter(getLocation(), measure);
		
		// for each row in the result, write a new entry in the cell set builder
		final int measureId = result.getMeasureId(measure.getName());
		// Only the column of this measure is read, and every point is written. The procedure never
		// stops the iteration early.
		result.forEachPoint(new int[] {measureId}, new IPointProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader,
					int rowId) {
				cellSetWriter.write(pointReader, result.read(rowId, measureId));
				return true;
			}
		});
		
	}
	
	@Override
	public void contributeToRetrieval(IPostProcessedMeasure<?> measure, ICompletablePostProcessedRetrievalResultWriter writer) {
		// Get a readable form from this result
		IInternalAggregatesRetrievalResult retrievalResult = getResult();

		// No data to contribute with
		if (retrievalResult == null || retrievalResult.isEmpty()) {
			return;
		}

		// Get measure positions
		int measureIndexFrom = retrievalResult.getMeasureId(measure.getName());
		// A result of -1 means the measure is absent from this result. When the measure is
		// present, the writer receives the whole result, not a copy restricted to that measure.
		if (measureIndexFrom == -1) {
			// nothing to contribute, this result is not meaningful to this
			// writer
			return;
		}
		
		// Otherwise, give over the result to the writer
		writer.contribute(retrievalResult);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// start the cache maintenance
		doCacheMaintenanceAsync();
		// Value has been computed, trigger its dependent tasks.
		quietlyComplete();
		// Maintenance is started before dependents are released. Outside a pool it has therefore
		// fully run before quietlyComplete.
		super.onRegularCompletion(caller);
	}
	
	/**
	 * Stop the elapsed time watch once the result is computed.
	 * @param result The retrieval result
	 */
	@Override
	protected void setRawResult(IInternalAggregatesRetrievalResult result) {
		stopElapsedTimer();
		// A null result is stored as EMPTY_RESULT, and the elapsed time stops as soon as the
		// result is set.
		this.result = result != null ? result : EMPTY_RESULT;
	}
	
	/**
	 * Add the current cached result to the cache.
	 * @param key the key to add to the cache
	 */
	protected void addToCache(IAggregatesCacheKey key) {
		// Each key gets its own entry, holding only its measure's part of the result and tagged
		// with the computing query id. The entry size passed to the cache comes from that
		// restricted result.
		ICachedAggregates cachedResult = new CachedAggregatesRetrievalResult(queryContext.getQueryId(), getCacheableResult(getResult(), key.getMeasure()), key.getMeasure());
		cache.put(key, cachedResult, cachedResult.getSize(), this);
	}
	
	/**
	 * Get a {@link IInternalAggregatesRetrievalResult} that only contains
	 * the results for the given key's measure.
	 * @param fullResult The result of this retrieval
	 * @param restrictedTo The measure to get the result for.
	 * @return the result
	 */
	protected abstract IInternalAggregatesRetrievalResult getCacheableResult(IInternalAggregatesRetrievalResult fullResult, IMeasureMember restrictedTo);

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName() + ": [ ");
		if(keys == null || keys.isEmpty()) {
			builder.append("NONE");
		}
		else {
			for (IAggregatesCacheKey key : keys) {
				builder.append("(").append(key.getLocation()).append(",").append(key.getMeasure().getName()).append(") ");
			}
		}
		builder.append("]");
		return builder.toString();
	}
	
	protected class MaintainCacheProcedure extends CancellableRecursiveAction {
		/** Serialization version */
		private static final long serialVersionUID = 1L;

		/** Check interruption every x iterations */
		private static final int mask = 0xFF;

		/**
		 * This iterates the plain HashSet of keys, possibly on another pool thread once forked, so
		 * every addElement call must happen before this task completes.
		 */
		protected void compute() {
			// we are maintaining the cache, we need to acquire read lock on this cache
			cache.acquireReadLock();
			try {
				if (!cache.isDiscarded()) {
					// Capacity is read once, so every key in this pass is either put or removed,
					// even if the capacity changes during the loop.
					int cacheCapacity = cache.getCapacity();
					
					// Store query cache version
					long maintainedCacheVersion = queryContext.getCacheVersion();
					
					// Loop index
					int keysProcessed = 0;

					// For each recorded key, add the element to the cache
					// or remove it from the cache
					for (IAggregatesCacheKey key : keys) {
						// Check for interruption every 256 keys
						if ((keysProcessed++ & mask) == mask)
							InterruptionUtil.checkInterruption();
						
						// The version is re-read for every key and compared with the one the query
						// ran against. On the first mismatch the remaining keys are neither put
						// nor removed, and the finally block still releases the read lock.
						long currentCacheVersion = cache.getCacheVersion();

						// Verify whether the cache version hasn't changed
						if (currentCacheVersion != maintainedCacheVersion) {
							// Cache version changed : stop the cache
							// maintenance.
							return;
						}

						// With a capacity of 0 nothing may stay in the cache, so a stale entry for
						// the key is removed instead of being replaced.
						if (cacheCapacity > 0) {
							// Cache capacity is strictly positive, add it to
							// the cache
							addToCache(key);
						} else {
							// cache capacity is 0, no entry can be put in the
							// cache. Make sure the key is not in the cache.
							cache.remove(key);
						}

					}
				}
			}
			finally {
				cache.releaseReadLock();
			}
		}
	}
	

}
