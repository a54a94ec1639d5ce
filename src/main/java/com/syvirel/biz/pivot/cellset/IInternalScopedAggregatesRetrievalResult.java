package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * The internal implementation uses direct array to hold
 * {@link IInternalAggregatesRetrievalResult aggregates retrieval result results} values indexed by their scope.<br>
 * <br>
 * Since queries on the cube creates different {@link IInternalAggregatesRetrievalResult results} within the same
 * {@link IScopedAggregatesRetrievalResult scope final result} which can be postprocessed or transformed through the
 * lifetime of the query, the scope role is to hold the separate {@link IInternalAggregatesRetrievalResult result} and
 * process them.<br>
 * <p>
 * Originally, the scope has been introduced to support, among other features, parenting computation at different
 * levels. For example, at the subtotal level, the contributing locations (children) are not considered.
 * 
 *
 * @see ICellSet
 * @see IInternalAggregatesRetrievalResult
 */
public interface IInternalScopedAggregatesRetrievalResult extends IScopedAggregatesRetrievalResult {

	/**
	 * Retrieves the cell set that corresponds to the given query parent scope.<br>
	 * Null is returned if no cell set is found for this parent location.
	 * 
	 * @param parentLocation The parent location of the results.
	 * 
	 * @return the corresponding scoped cube result.
	 */
	@Override
	IInternalAggregatesRetrievalResult getResult(ILocation parentLocation);

	/**
	 * Loops on each non-null {@link IInternalAggregatesRetrievalResult result}.
	 * 
	 * @param procedure The procedure to be called for each result.
	 * 
	 * @see IForEachInternalResultProcedure
	 */
	void forEachInternalResult(IForEachInternalResultProcedure procedure);

	/**
	 * Dedicated procedure to loop over all internal results.<br>
	 * <p>
	 * See {@link ICellSetIterator#execute()}.
	 * 
	 */
	interface IForEachInternalResultProcedure {

		/**
		 * @param internalResult The current internal result being iterated.
		 */
		void execute(IInternalAggregatesRetrievalResult internalResult);
	}
}
