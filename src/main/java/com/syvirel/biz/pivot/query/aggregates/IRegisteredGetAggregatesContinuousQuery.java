package com.syvirel.biz.pivot.query.aggregates;

/**
 * A registered version of the query at registration.
 * 
 *
 */
public interface IRegisteredGetAggregatesContinuousQuery {

	/**
	 * The query as it was at registration; read it together with getRegistrationVersionId.
	 */
	IGetAggregatesContinuousQuery getContinuousQuery();

	/** The version id of the datastore at the time of the registration. */
	long getRegistrationVersionId();
}
