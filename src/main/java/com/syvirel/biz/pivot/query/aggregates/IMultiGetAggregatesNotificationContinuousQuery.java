package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.IMultiGetAggregatesNotificationQuery;

/**
 * This interface represents the aggregation of all the registered getAggregates queries.
 * 
 *
 */
public interface IMultiGetAggregatesNotificationContinuousQuery extends IActivePivotContinuousQuery<int[], IContinuousQueryUpdateWithBranches<int[]>> {

	/**
	 * @return The underlying query of the aggregation.
	 */
	IMultiGetAggregatesNotificationQuery getUnderlyingQuery();

}
