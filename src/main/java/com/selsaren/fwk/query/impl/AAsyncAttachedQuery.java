package com.selsaren.fwk.query.impl;

import com.selsaren.fwk.query.IAsyncAttachedQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

import java.io.Serializable;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Base of the attached queries computed asynchronously, by the tasks
 * {@link #executeAsync(CountedCompleter)} starts. {@link #execute()} starts them without parent
 * and waits for the result. {@link ASyncAttachedQuery} computes them in the calling thread.
 *
 * @param <T> the result type
 * @param <S> the type of the session the query is attached to
 */
public abstract class AAsyncAttachedQuery<T, S> implements IAsyncAttachedQuery<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The query this attached query executes */
	protected final IQuery<T> originatingQuery;

	/** The session the query is attached to */
	protected final S session;

	/**
	 * @param originatingQuery the query to execute
	 * @param session the session the query is attached to
	 */
	public AAsyncAttachedQuery(IQuery<T> originatingQuery, S session) {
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
	 * @return the type of the query
	 */
	public abstract String getType();

	/**
	 * @return the id of the top level query this attached query runs for, -1 when this attached
	 *         query does not know it
	 */
	public long getQueryId() {
		// Subclasses that know the top level query override this.
		return -1L;
	}

	@Override
	public abstract Future<T> executeAsync(CountedCompleter<?> parent) throws QueryException;

	/**
	 * Starts the query without parent and waits for its result.
	 */
	public T execute() throws QueryException {
		try {
			// With a null parent the tasks are attached to nothing; get blocks the calling thread
			// until the result is there.
			return executeAsync(null).get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers up the stack still see it.
			Thread.currentThread().interrupt();
			throw new QueryException(originatingQuery, e);
		} catch (ExecutionException e) {
			// An ExecutionException without a cause is wrapped itself.
			final Throwable cause = e.getCause() != null ? e.getCause() : e;
			// A QueryException is rethrown as is, so it is not wrapped twice.
			if (cause instanceof QueryException) {
				throw (QueryException) cause;
			}
			throw new QueryException(originatingQuery, cause);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [query=" + originatingQuery + "]";
	}

}
