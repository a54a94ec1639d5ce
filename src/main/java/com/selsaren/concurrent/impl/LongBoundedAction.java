package com.selsaren.concurrent.impl;

import java.util.concurrent.ForkJoinTask;

/**
 * {@link BoundedAction} over a range of long indices [0, size).
 */
public abstract class LongBoundedAction {

	/** Number of indices to process */
	protected long size;

	/** Largest number of indices a part may hold without being split */
	protected long threshold;

	/**
	 * An action whose size and threshold are given by overriding {@link #getSize()} and
	 * {@link #getThreshold()}.
	 */
	public LongBoundedAction() {
		// With size 0 nothing is executed until getSize is overridden.
		this(0L, 1L);
	}

	/**
	 * @param size number of indices to process
	 * @param threshold largest number of indices a part may hold without being split
	 */
	public LongBoundedAction(long size, long threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	/**
	 * @return the number of indices to process
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the largest number of indices a part may hold without being split
	 */
	public long getThreshold() {
		return threshold;
	}

	/**
	 * Processes the indices of [from, to).
	 *
	 * @param from first index, inclusive
	 * @param to last index, exclusive
	 */
	protected abstract void execute(long from, long to) throws Exception;

	/**
	 * Processes [from, to): directly when the range holds at most the threshold, otherwise by
	 * splitting it in two halves run by two tasks of the executor, and waiting for both.
	 *
	 * @param executor creates the tasks of the sub-ranges
	 * @param from first index, inclusive
	 * @param to last index, exclusive
	 */
	public void computeRange(ILongBoundedActionExecutor executor, long from, long to) throws Exception {
		// A threshold below 1 counts as 1, and empty ranges skip execute. Example: [0, 10) with
		// threshold 4 gives [0, 2), [2, 5), [5, 7), [7, 10).
		if (to - from <= Math.max(1L, getThreshold())) {
			if (to > from) {
				execute(from, to);
			}
			return;
		}
		// For non-negative bounds the unsigned shift gives the right midpoint even when from + to
		// overflows long.
		final long mid = (from + to) >>> 1;
		final ForkJoinTask<?> left = executor.createTask(this, from, mid);
		final ForkJoinTask<?> right = executor.createTask(this, mid, to);
		// invokeAll runs one task in this thread, forks the other and waits for both, rethrowing a
		// failure of either.
		ForkJoinTask.invokeAll(left, right);
	}

	/**
	 * Creates the fork-join tasks processing parts of a {@link LongBoundedAction}.
	 */
	public interface ILongBoundedActionExecutor {

		/**
		 * @param action the action
		 * @param from first index of the part, inclusive
		 * @param to last index of the part, exclusive
		 * @return a task calling {@link LongBoundedAction#computeRange(ILongBoundedActionExecutor, long, long)} on [from, to)
		 */
		ForkJoinTask<?> createTask(LongBoundedAction action, long from, long to);
	}

}
