package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

import java.util.Collection;

/**
 * <p>
 * Prefetchers are used to push the fetch of multiple retrieval descriptions to
 * the underlying aggregate provider(s), in order to optimize calls and leverage
 * the power of one distributed aggregate store read.
 * </p>
 */
public interface IPrefetcher {

	/**
	 * <p>
	 * Allows post processors to provide visibility over subsequent
	 * aggregation queries. Prefetcher implementations may use the
	 * location of the post processor, the slicing described for
	 * the query, and the post processor parameters to compute
	 * the retrieval descriptions.
	 * </p>
	 * <b> Avoid computing too many descriptions, or at least ensure
	 * that the query size remains reasonable.</b>
	 * 
	 * @param locations The locations of the post processor
	 * @return The descriptions to prefetch, in the order of their
	 * writers.
	 */
	public Collection<? extends IAggregatesRetrievalDescription> computeRetrievals(Collection<ILocation> locations);
	
}
