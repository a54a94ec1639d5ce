package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.condition.ICondition;
import com.selsaren.store.selection.IClearableSelectionListener;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;

import java.util.List;

/**
 * Registered drillthrough continuous query.
 * 
 */
public interface IDrillthroughContinuousQuery extends IActivePivotContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate>, IClearableSelectionListener {

	/**
	 * Gets the headers of the drillthrough query.
	 * 
	 * @return The headers of the drillthrough query.
	 */
	public List<IDrillthroughHeader> getHeaders();

	/**
	 * Gets the {@link ICondition} of the drillthrough query.
	 * 
	 * @return The {@link ICondition} of the drillthrough query.
	 */
	public ICondition getCondition();

	/**
	 * Gets the name of the branch used for the query.
	 * 
	 * @return The name of the branch used for the query.
	 */
	public String getBranch();

}
