package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

import java.util.List;

/**
 * A Interface for a Continuous {@link IActivePivot} Query that provides access to contexts and an {@link IActivePivot}
 * identifier
 */
public interface IActivePivotContinuousQuery<ResultType, UpdateType extends IContinuousQueryUpdate<ResultType>> extends IContinuousQuery<ResultType, UpdateType> {

	/** Name of the push-enabled property. */
	String IS_PUSH_ENABLED = "isPushEnabled";

	/**
	 * Returns the IActivePivot id on which the query has been executed
	 */
	public String getPivotId();

	/**
	 * Returns true if and only if data updates about this continuous query should be pushed by QFS.
	 */
	public boolean isPushEnabled();

	/**
	 * Set up the user contexts (before query execution to produce an update).
	 * Has a reference counter and must be matched with a clear invocation.
	 * @see #clearUserContexts()
	 */
	public void setUpUserContexts();

	/**
	 * Clear up the user contexts (after query execution to produce an update(s)).
	 * Has a reference counter and must be match with a set invocation.
	 * @see #setUpUserContexts()
	 */
	public void clearUserContexts();

	/**
	 * Obsolete method to recover all the context values.
	 *
	 * @return The context values
	 */
	public IContextSnapshot getContextSnapshot();

	/**
	 * Stops the continuous query and returns its listeners without de-registering it from the registry.
	 *
	 * @return The listeners attached to the query that were not automatically de-registered by the query.
	 * @throws AgentException if something went wrong while stopping the query
	 */
	public List<? extends IContinuousQueryListener<ResultType, UpdateType>> stopWithoutDeregistration() throws AgentException;

}
