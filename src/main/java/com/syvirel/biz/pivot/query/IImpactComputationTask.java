package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IImpact;

import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Interface between the {@link QuerySubscriptionControlPoint} and the
 * {@link IImpactComputationTask}
 * 
 *
 */
public interface IImpactComputationTask {

	/**
	 * Method to call when reception of an update event leads to a new result of
	 * this query. Requires filtering result before its execution and the caller
	 * must override the context to make the computation involved by the
	 * {@linkplain #getHandlerInfo() wrapped handler} as exact as possible.
	 * 
	 * @param source
	 * @param context the overriding of the execution context (demand of the caller)
	 */
	public void executeAsync( CountedCompleter<?> source, IContext context);

	/**
	 * Return the computed impact if exists. The update event cannot be filtered,
	 * the caller need to remove data from the {@link IContext} to
	 * {@link #executeAsync(CountedCompleter, IContext)} for obtaining the filtered
	 * impact.
	 * 
	 * @return null if impact wasn't been computed and if any 
	 */
	public Map<ILocation, IImpact> getResult();

	/**
	 * @return Handler Info of the continuous query information wrapped by this
	 *         task
	 */
	public IAggregatesContinuousHandlerInfo getHandlerInfo();
}
