package com.syvirel.biz.pivot;

import com.syvirel.fwk.query.QueryException;

import java.util.concurrent.Future;

/**
 * Extension of the {@link Future}. Adding a getter for the {@link IActivePivotVersion}.
 *
 * @param <ResultType> The type of the query result.
 *
 */
public interface IFutureQueryResult<ResultType> extends Future<ResultType> {

	/**
	 * Returns the immutable {@link IActivePivotVersion} being queried in the query.
	 * This can only be retrieved once the {@link IFutureQueryResult} is done.
	 *
	 * @return ActivePivotVersion.
	 */
	IActivePivotVersion getPivot();

	/**
	 * Gets the result of this {@link IFutureQueryResult}, waiting at most the configured query time limit, if any.
	 *
	 * @return ResultType.
	 *
	 * @throws QueryException When a problem occured during query processing.
	 */
	ResultType getWithQueriesTimeLimit() throws QueryException;

	/**
	 * Schedules the interruption of the query if relevant
	 */
	void scheduleTimeout();

}
