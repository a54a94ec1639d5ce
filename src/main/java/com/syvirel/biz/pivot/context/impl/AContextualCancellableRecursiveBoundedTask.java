package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.impl.BoundedTask;
import com.syvirel.biz.pivot.context.IContext;

import java.util.concurrent.ForkJoinTask;

/**
 * Abstract contextual task to register the context into the task.
 *
 */
public abstract class AContextualCancellableRecursiveBoundedTask<V>
		extends ContextualCancellableRecursiveTask<V>
		implements BoundedTask.IBoundedTaskExecutor<V> {

	/** Serialization ID */
	private static final long serialVersionUID = 1L;

	/** BoundedTask action to execute */
	protected final BoundedTask<V> action;
	/** size of the area of the set on which this action should compute the task. */
	protected final int size;
	/** start (inclusive) index of the area on which this action should compute the task. */
	protected final int from;
	/** end (exclusive) index of the area on which this action should compute the task. */
	protected final int to;

	/**
	 * Constructor.
	 *
	 * @param contextToSet context to set
	 * @param size set size
	 * @param threshold threshold constraint
	 */
	public AContextualCancellableRecursiveBoundedTask(IContext contextToSet, int size, int threshold) {
		// Covers the whole set, the range [0, size).
		this(contextToSet, 0, size, size, threshold);
	}

	/**
	 * Constructor.
	 *
	 * @param contextToSet context to set
	 * @param from start (inclusive) index of the area of the set on which this action should compute the function
	 * @param to end (exclusive) index of the area of the set on which this action should compute the function
	 * @param size set size
	 * @param threshold threshold constraint
	 */
	public AContextualCancellableRecursiveBoundedTask(IContext contextToSet, int from, int to, int size, int threshold) {
		super(contextToSet);

		this.size = size;
		this.from = from;
		this.to = to;

		// The anonymous action only forwards execute and merge to this task, so subclasses
		// implement both here and not on the action.
		this.action = new BoundedTask<V>(size, threshold) {
			@Override
			protected V execute(int from, int to) throws Exception {
				return AContextualCancellableRecursiveBoundedTask.this.execute(from, to);
			}

			protected V merge(V val1, V val2) {
				return AContextualCancellableRecursiveBoundedTask.this.merge(val1, val2);
			}
		};
	}

	/**
	 * Execute the task between the specified range.
	 *
	 * @param from start (inclusive) index of the area of the set on which this action should compute the function
	 * @param to end (exclusive) index of the area of the set on which this action should compute the function
	 * @return value of the task, possibly <tt>null</tt> if not a function
	 * @throws Exception subTask throws an exception.
	 */
	protected abstract V execute(int from, int to) throws Exception;

	/**
	 * Merges two values together.
	 * @param val1 first value to merge
	 * @param val2 second value to merge
	 * @return  A value C of the same type.
	 */
	protected abstract V merge(V val1, V val2);

	@Override
	protected V compute() {
		try {
			// Passing this task as the executor lets the action split the range and create
			// sub-tasks through createTask.
			return (V) action.computeRange(this, from, to);
		}
		catch (Exception ex) {
			// The failure completes the task exceptionally instead of propagating. The null
			// returned below is then not a result, because join rethrows the exception.
			completeExceptionally(ex);
		}
		return null;
	}

	public ForkJoinTask<V> createTask(BoundedTask<V> action, int from, int to) {
		// Each sub-task gets the same context and the same action, so sub-ranges run with the
		// context registered for this task.
		return new ContextualCancellableRecursiveBoundedTaskWrapper<V>(contextToSet, from, to, action);
	}

}
