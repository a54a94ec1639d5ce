package com.selsaren.concurrent.cancellable.impl;

/**
 * Cancellable equivalent of {@link java.util.concurrent.RecursiveTask}.
 *
 * @param <T> the result type
 */
public abstract class CancellableRecursiveTask<T> extends CancellableForkJoinTask<T> {

	private static final long serialVersionUID = 1L;

	/** The result of the computation */
	protected T result;

	/**
	 * The work of the task.
	 *
	 * @return the result
	 */
	protected abstract T compute();

	@Override
	protected boolean executeTask() {
		// The result is stored before returning true, so join and getRawResult see it.
		result = compute();
		return true;
	}

	@Override
	public final T getRawResult() {
		return result;
	}

	@Override
	protected final void setRawResult(T value) {
		// ForkJoinTask.complete stores its value through this.
		this.result = value;
	}

}
