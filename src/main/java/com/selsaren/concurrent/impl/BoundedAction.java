package com.selsaren.concurrent.impl;

import java.util.concurrent.ForkJoinTask;

/**
 * An action over the indices of a range [0, size), split in halves until a part holds at most
 * {@link #getThreshold()} indices; each part is then run by {@link #execute(int, int)}.
 * <p>
 * The parts are executed by the fork-join tasks an {@link IBoundedActionExecutor} creates, so
 * that each index of the range is handled exactly once.
 */
public abstract class BoundedAction {

	/** Number of indices to process */
	protected int size;

	/** Largest number of indices a part may hold without being split */
	protected int threshold;

	/**
	 * An action whose size and threshold are given by overriding {@link #getSize()} and
	 * {@link #getThreshold()}.
	 */
	public BoundedAction() {
		// With size 0 nothing is executed until getSize is overridden.
		this(0, 1);
	}

	/**
	 * @param size number of indices to process
	 * @param threshold largest number of indices a part may hold without being split
	 */
	public BoundedAction(int size, int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	/**
	 * @return the number of indices to process
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return the largest number of indices a part may hold without being split
	 */
	public int getThreshold() {
		return threshold;
	}

	/**
	 * Processes the indices of [from, to).
	 *
	 * @param from first index, inclusive
	 * @param to last index, exclusive
	 */
	protected abstract void execute(int from, int to) throws Exception;

	/**
	 * Processes the whole range [0, size) in the calling thread.
	 */
	public void executeAll() throws Exception {
		final int size = getSize();
		// A size of 0 or less never calls execute.
		if (size > 0) {
			execute(0, size);
		}
	}

	/**
	 * Processes [from, to): directly when the range holds at most the threshold, otherwise by
	 * splitting it in two halves run by two tasks of the executor (the first one in the calling
	 * thread, the second one forked), and waiting for both.
	 *
	 * @param executor creates the tasks of the sub-ranges
	 * @param from first index, inclusive
	 * @param to last index, exclusive
	 */
	public void computeRange(IBoundedActionExecutor executor, int from, int to) throws Exception {
		// A threshold below 1 counts as 1, so splitting stops at single indices. Empty or reversed
		// ranges do nothing. Example: [0, 10) with threshold 3 gives [0, 2), [2, 5), [5, 7), [7,
		// 10).
		if (to - from <= Math.max(1, getThreshold())) {
			if (to > from) {
				execute(from, to);
			}
			return;
		}
		// For non-negative bounds the unsigned shift gives the right midpoint even when from + to
		// overflows int.
		final int mid = (from + to) >>> 1;
		final ForkJoinTask<?> left = executor.createTask(this, from, mid);
		final ForkJoinTask<?> right = executor.createTask(this, mid, to);
		// invokeAll runs one task in this thread, forks the other and waits for both, rethrowing a
		// failure of either.
		ForkJoinTask.invokeAll(left, right);
	}

	/**
	 * Creates the fork-join tasks processing parts of a {@link BoundedAction}.
	 */
	public interface IBoundedActionExecutor {

		/**
		 * @param action the action
		 * @param from first index of the part, inclusive
		 * @param to last index of the part, exclusive
		 * @return a task calling {@link BoundedAction#computeRange(IBoundedActionExecutor, int, int)} on [from, to)
		 */
		ForkJoinTask<?> createTask(BoundedAction action, int from, int to);
	}

}
