package com.syvirel.fwk.query;

import java.util.Set;

/**
 * Something that executes queries.
 */
public interface IQueryable {

	/** @return the types of the queries this queryable executes */
	Set<String> getSupportedQueries();

	/**
	 * @param query the query
	 * @return its result
	 * @param <ResultType> the type of the result
	 * @throws QueryException if the query is not supported or its execution failed
	 */
	<ResultType> ResultType execute(IQuery<ResultType> query) throws QueryException;

}
