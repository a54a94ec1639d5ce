package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;

/**
 * Interface of a registered continuous query.
 * 
 *
 */
public interface IGetAggregatesContinuousQuery extends IActivePivotContinuousQuery<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> {

	/**
	 * @return The underlying query
	 */
	IGetAggregatesQuery getUnderlyingQuery();

	/**
	 * @return the multi pivot on which the query was registered
	 */
	IMultiVersionActivePivot getPivot();
}
