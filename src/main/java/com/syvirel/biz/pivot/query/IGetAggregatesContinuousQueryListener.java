package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.fwk.query.IContinuousQueryListener;

/**
 * A listener to a {@link IGetAggregatesQuery} which is informed about both the data sent and updated by the result. 
 *
 *
 *
 */
public interface IGetAggregatesContinuousQueryListener extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>{
	// Nothing here
}
