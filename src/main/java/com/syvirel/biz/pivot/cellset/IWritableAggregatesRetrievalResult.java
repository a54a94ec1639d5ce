package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;

/**
 * Writable version of {@link IAggregatesRetrievalResult}.
 * 
 *
 */
public interface IWritableAggregatesRetrievalResult extends IInternalAggregatesRetrievalResult {

    /**
     * 
     * @param location
     * @return the index of the location in the result
     */
	int mapLocation(ILocation location);

	/**
	 * @param postProcessedMeasure
	 * @return a writer to write a new column of post-processed cells.
	 */
	ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(IPostProcessedMeasure<?> postProcessedMeasure);

}
