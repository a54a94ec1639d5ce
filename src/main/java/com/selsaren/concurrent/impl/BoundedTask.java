package com.selsaren.concurrent.impl;

import java.util.concurrent.ForkJoinTask;

/**
 * A computation over the indices of a range [0, size) giving a result: the range is split in
 * halves until a part holds at most the threshold, each part is computed by
 * {@link #execute(int, int)} and the results of two halves are combined by {@link #merge(Object, Object)}.
 *
 * @param <V> the result type
 */
public abstract class BoundedTask<V> {

	/** Number of indices to process */
	protected final int size;

	/** Largest number of indices a part may hold without being split */
	protected final int threshold;

	/**
	 * @param size number of indices to process
	 * @param threshold largest number of indices a part may hold without being split
	 */
	public BoundedTask(int size, int threshold) {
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
	 * Computes the result of the indices of [from, to).
	 */
	protected abstract V execute(int from, int to) throws Exception;

	/**
	 * Combines the results of two consecutive parts, the first one being the lower.
	 */
	protected abstract V merge(V val1, V val2);

	/**
	 * Computes the result of [from, to): directly when the range holds at most the threshold,
	 * otherwise by splitting it in two halves run by two tasks of the executor (the second one
	 * forked) and merging their results.
	 *
	 * @param executor creates the tasks of the sub-ranges
	 * @param from first index, inclusive
	 * @param to last index, exclusive
	 * @return the result of the range
	 */
	public V computeRange(IBoundedTaskExecutor<V> executor, int from, int to) throws Exception {
		// A threshold below 1 counts as 1. Unlike BoundedAction, execute is called even when to <=
		// from.
		if (to - from <= Math.max(1, threshold)) {
			return execute(from, to);
		}
		// For non-negative bounds the unsigned shift gives the right midpoint even when from + to
		// overflows int.
		final int mid = (from + to) >>> 1;
		final ForkJoinTask<V> left = executor.createTask(this, from, mid);
		final ForkJoinTask<V> right = executor.createTask(this, mid, to);
		// The right half is forked before the left one runs here, so another worker can steal it
		// meanwhile. Joining first would run the halves one after the other.
		right.fork();
		final V leftResult = left.invoke();
		final V rightResult = right.join();
		// Lower half first, so a merge that depends on order keeps index order.
		return merge(leftResult, rightResult);
	}

	/**
	 * Creates the fork-join tasks computing parts of a {@link BoundedTask}.
	 *
	 * @param <V> the result type
	 */
	public interface IBoundedTaskExecutor<V> {

		/**
		 * @return a task returning {@link BoundedTask#computeRange(IBoundedTaskExecutor, int, int)} on [from, to)
		 */
		ForkJoinTask<V> createTask(BoundedTask<V> action, int from, int to);
	}

}
