package com.syvirel.biz.pivot.query.aggregates;

/**
 * Description whose location carries a scope, so that retrievals can aggregate on a given
 * hierarchical mapping.
 */
public interface IScopedAggregatesRetrievalDescription extends IAggregatesRetrievalDescription {

	/** @return the location of the point to retrieve. */
	@Override
	IScopeLocation getLocation();
}
