package com.selsaren.concurrent.cancellable.impl;

/**
 * Cancellable equivalent of {@link java.util.concurrent.RecursiveAction}.
 */
public abstract class CancellableRecursiveAction extends CancellableForkJoinTask<Void> {

	private static final long serialVersionUID = 1L;

	/**
	 * The work of the action.
	 */
	protected abstract void compute();

	@Override
	protected boolean executeTask() {
		compute();
		// Completes the action once compute returns; a throw from compute fails it instead.
		return true;
	}

	@Override
	public final Void getRawResult() {
		return null;
	}

	@Override
	protected final void setRawResult(Void mustBeNull) {
	}

}
