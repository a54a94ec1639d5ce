package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;

import java.util.Set;

/**
 * Class representing the impact of an update on an aggregate retrieval.
 * 
 */
public interface IImpact {

	/**
	 * The location for which an impact is requested.
	 * 
	 * @return the location of the aggregates retrieval
	 */
	public ILocation getOriginatingLocation();

	/**
	 * @return the impacted locations.
	 */
	public Set<ILocation> getImpact();

	/**
	 * The list of {@link ILocation locations} that have been impacted but not yet know whether they still are part of
	 * the aggregates retrieval.
	 * 
	 * @return The list of {@link ILocation locations} that have been impacted but not yet know whether they still are
	 *         part of the aggregates retrieval.
	 */
	public Set<ILocation> getRemovedPointCandidates();
}
