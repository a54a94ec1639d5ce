package com.selsaren.fwk.query;

import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * An attached query that can run asynchronously, within a fork-join computation.
 *
 * @param <T> the result type
 */
public interface IAsyncAttachedQuery<T> extends IAttachedQuery<T> {

	/**
	 * Starts the query. Tasks it forks are registered on the given parent, so that the parent
	 * completes only once they are done.
	 *
	 * @param parent the parent task, may be null
	 * @return the future result
	 * @throws QueryException if the query cannot be started
	 */
	Future<T> executeAsync(CountedCompleter<?> parent) throws QueryException;

}
