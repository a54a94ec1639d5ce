package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetWriter;

import java.util.Collection;

/**
 * Retrieve values from locations in an ActivePivot.
 * 
 */
public interface IAggregatesRetriever extends ICellSetWriter {
    /**
	 * Retrieve values for possible several points in one call. Performs a best-effort to aggregated common
	 * computations and strategies in order to optimize this thought.
     *
     * @param locations
     * 			Generalized locations of all the aggregates to retrieve.
     * @param measures
     * 			Names of the measures to retrieve.
     * @return The corresponding cell set.
     * @throws RetrievalException
     * 			If a retrieval error occurs.
     */
    ICellSet /* TODO: ICellSet restrictions. */
    retrieveAggregates(Collection<ILocation> locations, Collection<String> measures) throws RetrievalException;
}
