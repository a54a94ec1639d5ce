package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;

/**
 * Aggregates cached for one location, along with the id of the query that computed them.
 */
public interface ICachedAggregates {

    /**
     * Id of the query whose computation produced these aggregates.
     */
    int getComputingQueryId();

    /**
     * Location all cached values of this object refer to.
     */
    ILocation getLocation();

    /**
     * Size of the cached content; it can serve as the weight passed to the cache.
     */
    int getSize();

    /**
	 * Combine new aggregate primitives. TODO: re-use immutable location when
	 * retrieving aggregates and creating cached aggregates
	 *
	 * @param measure
	 * 		measure to combine
	 * @param primitive
	 * 		primitive to combine
	 * @return cached aggregate resulting from combining the partitions from the primitive and this value
	 */
    IInternalAggregatesRetrievalResult combinePrimitives(IMeasureMember measure, IInternalAggregatesRetrievalResult primitive);

	/**
	 * Write a result to a buffered cell set writer
	 *
	 * @param measure
	 * 		measure whose value is to be written
	 * @param bufferedCellSetWriterFactory to generate writer when needed
	 */
	void writeResult(IMeasureMember measure, IBufferedCellSetWriterFactory bufferedCellSetWriterFactory);

	/**
	 * @param measure
	 * 		measure for which to write contribute
	 * @param completerWithChildren
	 * 		completer whose value we are contributing to.
	 */
	void contributeToRetrieval(IPostProcessedMeasure<?> measure, ICompletablePostProcessedRetrievalResultWriter completerWithChildren);
}
