package com.syvirel.fwk.query;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

/**
 * Something that executes queries and on which queries can be registered to run continuously:
 * their listeners receive the updates of the result.
 */
public interface IContinuouslyQueryable extends IQueryable {

	/**
	 * @param queryName the name of the continuous query
	 * @param query the query
	 * @param properties the properties of the continuous query
	 * @param listeners the first listeners
	 * @return the registered continuous query
	 * @param <ResultType> the type of the result
	 * @param <UpdateType> the type of the updates
	 * @throws UnsupportedQueryException if the query is not supported
	 * @throws QueryException if the registration failed
	 */
	<ResultType, UpdateType extends IContinuousQueryUpdate<ResultType>> IContinuousQuery<ResultType, UpdateType> registerContinuousQuery(
			String queryName,
			IQuery<ResultType> query,
			Properties properties,
			Collection<? extends IContinuousQueryListener<ResultType, UpdateType>> listeners)
			throws UnsupportedQueryException, QueryException;

	/**
	 * @param queryName the name of the continuous query to stop
	 */
	void unregisterContinuousQuery(String queryName);

	/** @return the names of the registered continuous queries */
	Set<String> registeredContinuousQueryNames();

	/**
	 * @param queryName the name of a continuous query
	 * @return that continuous query, or null if none is registered under that name
	 */
	IContinuousQuery<?, ?> getContinuousQuery(String queryName);

}
