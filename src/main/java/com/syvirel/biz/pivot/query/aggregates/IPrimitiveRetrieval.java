package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.pool.IMixedWorkloadPool;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * <p>
 * A pool-awake future that computes a {@link IInternalAggregatesRetrievalResult}, and takes
 * care of asynchronously computing intersection queries.
 * </p>
 * <p>
 * Implementations of this interface are associated to a {@link IHierarchicalMapping},
 * on which the result will be aggregated.
 * </p>
 *
 */
public interface IPrimitiveRetrieval extends IAggregatesRetrieval {
	/**
	 * Adds a measure to retrieve for the underlying point.
	 *
	 * @param measure
	 * 		measure to add
	 */
    void addMeasure(IMeasureMember measure);

	/** Removes all measures from the retrieval. */
    void clearMeasures();

	/** @return the raw result of underlying retrieval (even if some measures were cleared). */
    IInternalAggregatesRetrievalResult getFullResult();

	/** @return hierarchical mapping used to aggregate the results of this retrieval. */
    IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Tries to complete the retrieval with the result <code>V</code>.  Will do nothing if already completed
	 *
	 * @param result
	 * 		result of the aggregates retrieval
	 */
    void tryComplete(IInternalAggregatesRetrievalResult result);

	/** @return the mixed workload pool using, null if it runs always serially */
	IMixedWorkloadPool getMixedWorkloadPool();
}
