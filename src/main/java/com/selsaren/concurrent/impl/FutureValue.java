package com.selsaren.concurrent.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Future} that is done from its creation, holding either a value or a failure.
 *
 * @param <T> the value type
 */
public class FutureValue<T> implements Future<T> {

	/** The value */
	protected final T value;

	/** The failure, null if the future holds a value */
	protected final Throwable exception;

	/**
	 * @param value the value returned by {@link #get()}
	 */
	public FutureValue(T value) {
		this.value = value;
		this.exception = null;
	}

	/**
	 * @param exception the failure {@link #get()} throws, wrapped in an {@link ExecutionException}
	 */
	public FutureValue(Throwable exception) {
		// With a null exception, get returns null as a value.
		this.value = null;
		this.exception = exception;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Already done from creation, so it can never be cancelled.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public T get() throws ExecutionException {
		if (exception != null) {
			// A new ExecutionException wraps the same cause on each call.
			throw new ExecutionException(exception);
		}
		return value;
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws ExecutionException {
		// Never blocks, so the timeout is ignored.
		return get();
	}

}
