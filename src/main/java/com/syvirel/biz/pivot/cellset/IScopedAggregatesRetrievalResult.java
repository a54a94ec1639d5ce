package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

import java.util.Collection;
import java.util.Set;

/**
 * Root result of all queries to the cube.<br>
 * <p>
 * It uses {@link IAggregatesRetrievalResult results} indexed by their scope ({@link #getResult(ILocation)
 * getResult(ILocation)}) in order to avoid complex parsing, iteration and reduction of massive data sets.<br>
 * <p>
 * Originally, the {@link IAggregatesRetrievalResult results} have been introduced to support, among other features,
 * parenting computation at different levels. For example, at the subtotal level, the contributing locations (children)
 * are not considered.
 * 
 *
 * @see ICellSet
 * @see ISplitList
 * @see IInternalAggregatesRetrievalResult
 */
public interface IScopedAggregatesRetrievalResult {

	/**
	 * @return <code>true</code> if this result holds no results
	 */
	boolean isEmpty();

	/**
	 * Retrieves the {@link ICellSet cell set} that corresponds to the given {@link IScopeLocation scope} of the
	 * {@link IAggregatesRetrievalResult result}.<br>
	 * <br>
	 * Null is returned if no result is found for this location.<br>
	 * Note that the result may be <code>null</code> even if no {@link IQueriedLocations queried locations} match the
	 * scope constrains.
	 * 
	 * @param location The scope location of the results.
	 * 
	 * @return the corresponding scoped cube result.
	 */
	IAggregatesRetrievalResult getResult(ILocation location);

	/**
	 * @param retievalDescriptions the descriptions of the retrievals to keep
	 * @return the results that correspond to the given retrieval descriptions.
	 */
	IScopedAggregatesRetrievalResult getResults(Collection<? extends IAggregatesRetrievalDescription> retievalDescriptions);

	/**
	 * Loops on each result.<br>
	 * <p>
	 * Used to transform all {@link IInternalAggregatesRetrievalResult internal results} into a single CellSet.
	 * 
	 * @param procedure The procedure to be called for each result.
	 * 
	 * @see IForEachResultProcedure
	 */
	void forEachResult(IForEachResultProcedure procedure);

	/**
	 * Transform the internal results into a single CellSet.<br>
	 * <p>
	 * Note that the used measures may also be {@link #getAvailableMeasures() available measures}, provided to retain
	 * only measures of interest for the end-user.<br>
	 * <br>
	 * If no requested measures exist at a location (a measure never written as been retrieved), null values are
	 * returned.
	 * 
	 * @param measuresProvider the provider of the measures
	 * @return The cell set holding all of the cube values associated to a given location for the selected measures.
	 * 
	 */
	IScopedCellSet toCellSet(IMeasuresProvider measuresProvider);

	/**
	 * @return the set of all measures available in the result
	 */
	Set<String> getAvailableMeasures();

	/**
	 * Iterator callback to loop over all internal results. This can be used to apply any treatment to each result.<br>
	 * <p>
	 * See {@link IScopedAggregatesRetrievalResult#forEachResult(IForEachResultProcedure)}.
	 *
	 */
	public static interface IForEachResultProcedure {

		/**
		 * @param internalResult The current internal result being iterated.
		 */
		void execute(IAggregatesRetrievalResult internalResult);
	}

}
