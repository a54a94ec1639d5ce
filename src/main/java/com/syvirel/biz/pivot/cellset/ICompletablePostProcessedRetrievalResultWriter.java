package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

/**
 * Completable {@link IPostProcessedRetrievalResultWriter retrieval result writer}.
 * 
 *
 * @see IMeasureMember
 */
public interface ICompletablePostProcessedRetrievalResultWriter extends IPostProcessedRetrievalResultWriter {

	/**
	 * Ends writing and returns the result; the writer is then finished.
	 */
	IInternalAggregatesRetrievalResult complete();

	/**
	 * @return the current post processed property writed by this instance
	 */
	@Override
	IMeasureMember getWritingMeasure();
}
