package com.selsaren.concurrent.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link Future} whose result is the result of an underlying future, converted by
 * {@link #adapt(Object)}.
 *
 * @param <A> the result type of the underlying future
 * @param <B> the result type of this future
 */
public abstract class AAdaptingFuture<A, B> implements Future<B> {

	/** The underlying future */
	protected final Future<A> underlying;

	/**
	 * @param underlying the underlying future
	 */
	public AAdaptingFuture(Future<A> underlying) {
		// cancel, isCancelled and isDone delegate, so this future's state is always the underlying
		// one's.
		this.underlying = underlying;
	}

	/**
	 * Converts the result of the underlying future.
	 */
	protected abstract B adapt(A result) throws ExecutionException;

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return underlying.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return underlying.isCancelled();
	}

	@Override
	public boolean isDone() {
		return underlying.isDone();
	}

	@Override
	public B get() throws InterruptedException, ExecutionException {
		// adapt runs again on every get, in the calling thread.
		return adapt(underlying.get());
	}

	@Override
	public B get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// The timeout bounds only the wait on the underlying future, not adapt.
		return adapt(underlying.get(timeout, unit));
	}

}
