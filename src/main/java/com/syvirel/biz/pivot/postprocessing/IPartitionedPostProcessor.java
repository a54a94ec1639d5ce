package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.List;

/**
 * Post processor that produces at a higher level a result that is based on the
 * post processing results at a lower level, not only on the underlying
 * measures.
 */
public interface IPartitionedPostProcessor<OutputType> extends IPostProcessor<OutputType> {


	/**
	 * Ordered list of levels used for partitioning the primary
	 * aggregates of a partitioned post processor (not necessarily
	 * all the leaf levels)
	 * 
	 * @param location The location of the post processor
	 * @return The partitioning levels, from less specific to more
	 * specific
	 */
	List<? extends ILevelInfo> getPartitioningLevels(ILocation location);

	/**
	 * Reduces a list of child partial outputs related to a common ancestor.
	 * <p>
	 * This is a semi-low level API, similar to the
	 * {@link IPostProcessor#compute(ILocation, IAdvancedAggregatesRetriever)} one,
	 * which allows to take advantage of already computed children partial
	 * aggregates that may be less granular than the retrieved tuples.
	 *
	 * @param location Location of the post processor
	 * @param results The partial results of the children to reduce
	 * @param writer The writer receiving the reduced values
	 */
	void reduce(
			ILocation location,
			List<IAggregatesRetrievalResult> results,
			IPostProcessedRetrievalResultWriter writer) ; // no exception
}
