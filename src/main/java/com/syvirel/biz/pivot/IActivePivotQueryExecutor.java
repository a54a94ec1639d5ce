package com.syvirel.biz.pivot;

import com.selsaren.fwk.query.IAsyncAttachedQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Query executor used to execute user-defined queries.
 *
 */
public interface IActivePivotQueryExecutor extends IExtendedPluginValue {

	/**
	 * Default key for the query executor plugin, used when no other executor is configured.
	 */
	public static final String DEFAULT_PLUGIN_KEY = "BASE";

	/**
	 * Executes the query as part of the given parent task.
	 *
	 * @param parentTask the parent task
	 * @param query the query to execute
	 * @return the future result of the query
	 * @throws QueryException if the query execution fails
	 */
	<T> Future<T> executeAsync(CountedCompleter<?> parentTask, final IAsyncAttachedQuery<T> query) throws QueryException;

}
