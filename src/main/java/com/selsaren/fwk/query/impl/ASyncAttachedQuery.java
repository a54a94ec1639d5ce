package com.selsaren.fwk.query.impl;

import com.selsaren.concurrent.impl.FutureValue;
import com.selsaren.fwk.query.IAsyncAttachedQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

import java.io.Serializable;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base of the attached queries computed synchronously: {@link #executeAsync(CountedCompleter)}
 * runs {@link #execute()} in the calling thread and returns a future already done.
 *
 * @param <T> the result type
 * @param <S> the type of the session the query is attached to
 */
public abstract class ASyncAttachedQuery<T, S> implements IAsyncAttachedQuery<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The query this attached query executes */
	protected final IQuery<T> originatingQuery;

	/** The session the query is attached to */
	protected final S session;

	/**
	 * @param originatingQuery the query to execute
	 * @param session the session the query is attached to
	 */
	public ASyncAttachedQuery(IQuery<T> originatingQuery, S session) {
		this.originatingQuery = originatingQuery;
		this.session = session;
	}

	/**
	 * @return the query this attached query executes
	 */
	public IQuery<T> getOriginatingQuery() {
		return originatingQuery;
	}

	/**
	 * @return the session the query is attached to
	 */
	public S getSession() {
		return session;
	}

	/**
	 * Computes the result of the query.
	 */
	public abstract T execute() throws QueryException;

	/**
	 * @return the type of the query
	 */
	public abstract String getType();

	@Override
	public Future<T> executeAsync(CountedCompleter<?> parent) throws QueryException {
		return new FutureValue<T>(execute());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [query=" + originatingQuery + "]";
	}

}
