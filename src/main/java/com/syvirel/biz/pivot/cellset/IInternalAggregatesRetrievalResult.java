package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.List;

/**
 * Internal interface used to make the bridge between {@link IInternalAggregatesRetrievalResult aggregates retrieval
 * result} and {@link ILinearPostProcessor linear post processors}
 * 
 *
 * @see IInternalAggregatesRetrievalResult
 */
public interface IInternalAggregatesRetrievalResult extends IAggregatesRetrievalResult {

	/**
	 * Creates a sub-{@link IInternalAggregatesRetrievalResult} containing only the provided measures
	 * (as {@link IAggregatesRetrievalResult#restrictToMeasures(Collection) the original restriction method does} but
	 * with internal measures.
	 * 
	 * @param measures restricted measures
	 * @return the sub-result restricted to the specified measures
	 */
	@Override
	IInternalAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> measures);

	/**
	 * Name-based restriction narrowed to the internal type.
	 */
	@Override
	IInternalAggregatesRetrievalResult restrictToMeasures(String... measureNames);

	/**
	 * Writes every row and measure of this result into the given cell set.
	 */
	void copyInCellSet(IScopedCellSet scopedCellSet);

	/**
	 * Result covering the union of this scope and the given one.
	 */
	IInternalAggregatesRetrievalResult expandScope(IScopeLocation scopeLocation);

	/**
	 * Copy holding only primitive measures.
	 */
	IInternalAggregatesRetrievalResult clonePrimitives();

    /**
     * Adds the other result's primitive values into this one, aggregating values at matching
     * locations.
     */
    void mergePrimitiveResultsByAggregating(IAggregatesRetrievalResult otherResult);
    
    /**
     * Returns a new result holding copies of both sides rather than aggregating them.
     */
    IInternalAggregatesRetrievalResult mergeByCopying(IAggregatesRetrievalResult otherResult);

	/**
	 * Merges this result with the given sub-results into one.
	 */
	IInternalAggregatesRetrievalResult combineWith(List<? extends IAggregatesRetrievalResult> subResults);

	/**
	 * Aggregates primitive measures up to the coarser reduction scope.
	 */
	IInternalAggregatesRetrievalResult reducePrimitiveMeasures(IScopeLocation reductionScope,
			Collection<? extends IMeasureMember> measureMembers);

	/**
	 * Applies a linear post processor while reducing to the given scope.
	 */
	IInternalAggregatesRetrievalResult reduceLinearPostProcessedMeasure(IScopeLocation reductionScope,
			IPostProcessedMeasure<?> usedProperty, ILinearPostProcessor<?> sourceColumn);

	/***
	 * @return A transporter given access to the data from the result that needs
	 *  to be transported when shared server-side or from client/server.
	 */
	IAggregatesRetrievalResultTransporter createTransporter();
}
