package com.selsaren.fwk.query.impl;

import com.selsaren.concurrent.impl.FutureValue;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base of the attached queries computed synchronously: {@link #executeAsync(CountedCompleter)}
 * runs {@link #execute()} in the calling thread and returns a future already done.
 *
 * @param <T> the result type
 * @param <S> the type of the session the query is attached to
 */
public abstract class ASyncAttachedQuery<T, S> extends AAsyncAttachedQuery<T, S> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param originatingQuery the query to execute
	 * @param session the session the query is attached to
	 */
	public ASyncAttachedQuery(IQuery<T> originatingQuery, S session) {
		super(originatingQuery, session);
	}

	/**
	 * Computes the result of the query.
	 */
	@Override
	public abstract T execute() throws QueryException;

	@Override
	public Future<T> executeAsync(CountedCompleter<?> parent) throws QueryException {
		// The parent is ignored and no task is forked. A failing execute throws here, not through
		// the future. Subclasses must implement execute: the inherited one calls executeAsync.
		return new FutureValue<T>(execute());
	}

}
