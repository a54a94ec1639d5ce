package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/**
 * Advanced API for asynchronous aggregates retrieving
 * 
 */
public interface IAdvancedAggregatesRetriever extends IPostProcessedRetrievalResultWriter {
	/**
	 * Retrieve values for possible several points in one call. Performs a best-effort to aggregated common
	 * computations and strategies in order to optimize this thought.
	 *
	 * @param descriptions
	 * 		a collection of point locations (can have wildcards) and measure names
	 * @return the aggregated results
	 */
    IScopedAggregatesRetrievalResult retrieveAggregates(Collection<? extends IAggregatesRetrievalDescription> descriptions);

	/**
	 * Retrieve values for a single point.
	 *
	 * @param location
	 * 		location of the point to retrieve
	 * @param measures
	 * 		measures required for the point
	 * @return the result of the operation
	 */
	IAggregatesRetrievalResult retrieveAggregates(ILocation location, Collection<? extends IMeasureMember> measures);

	/**
	 * <p>Retrieve a list of measures value for a single point at one location.</p>
	 * <p>To enhance performance, when retrieving several measures, you should privilege {@link #retrieveAggregates(Collection)}
	 * or {@link IAdvancedAggregatesRetriever#retrieveAggregates(ILocation, Collection)} since they perform retrieval optimization.</p>
	 *
	 * @see IAdvancedAggregatesRetriever#retrieveAggregates(ILocation, Collection)
	 *
	 * @param location
	 * 		location of the point to retrieve
	 * @param path
	 * 		names of the measures to retrieve
	 * @return
	 * 		the retrieved value
	 */
	public IAggregatesRetrievalResult retrieveAggregates(ILocation location, String... path);

	/**
	 * @see IMeasuresProvider#getMeasure(String)
	 *
	 * @param measureName
	 * 		name of the retrieved measure
	 * @return the measure associated with the provide name.
	 */
	public IMeasureMember getMeasure(String measureName);
}
