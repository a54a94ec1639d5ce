package com.selsaren.concurrent.impl;

import java.util.concurrent.RecursiveAction;

/**
 * The {@link RecursiveAction} running a {@link BoundedAction} over a part of its range, creating
 * one such action per sub-range.
 */
public class RecursiveBoundedAction extends RecursiveAction implements BoundedAction.IBoundedActionExecutor {

	private static final long serialVersionUID = 1L;

	/** The action */
	protected final BoundedAction action;

	/** First index, inclusive */
	protected final int from;

	/** Last index, exclusive */
	protected final int to;

	/**
	 * Runs the whole range [0, size) of the action in the current fork-join pool, and waits for
	 * it.
	 *
	 * @param action the action
	 */
	public static void execute(BoundedAction action) throws Exception {
		// invoke computes in the calling thread, and the halves are forked into the worker's pool,
		// or the common pool outside one. A recorded failure is rethrown by invoke.
		new RecursiveBoundedAction(action).invoke();
	}

	/**
	 * Action over the whole range [0, size) of the given action.
	 *
	 * @param action the action
	 */
	public RecursiveBoundedAction(BoundedAction action) {
		// The size is read once here; later changes to getSize are not seen.
		this(action, 0, action.getSize());
	}

	protected RecursiveBoundedAction(BoundedAction action, int from, int to) {
		this.action = action;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void compute() {
		try {
			action.computeRange(this, from, to);
		} catch (Exception ex) {
			// Checked exceptions cannot leave compute, so the failure is recorded on this task and
			// rethrown to whoever waits on it.
			completeExceptionally(ex);
		}
	}

	@Override
	public RecursiveBoundedAction createTask(BoundedAction action, int from, int to) {
		// The action given is used, not this.action.
		return new RecursiveBoundedAction(action, from, to);
	}

}
