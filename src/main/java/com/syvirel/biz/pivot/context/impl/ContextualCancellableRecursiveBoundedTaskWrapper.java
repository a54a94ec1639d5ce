package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.impl.BoundedTask;
import com.syvirel.biz.pivot.context.IContext;

import java.util.concurrent.ForkJoinTask;

/**
 * Contextual task processing a {@link BoundedTask} over a range of indexes.
 * This an extension of {@link ContextualCancellableRecursiveTask} that returns a value rather than Void,
 * like {@link ContextualCancellableRecursiveBoundedAction} does for actions.
 *
 * @see ContextualCancellableRecursiveBoundedAction
 */
public class ContextualCancellableRecursiveBoundedTaskWrapper<V> extends ContextualCancellableRecursiveTask<V> implements BoundedTask.IBoundedTaskExecutor<V> {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /** Start index. */
    protected final int from;

    /** End index. */
    protected final int to;

    /** Bounded task to process. */
    protected final BoundedTask<V> action;

    /**
     * Constructor.
     * @param contextToSet the context to set
     * @param action the task to recursively process
     */
    public ContextualCancellableRecursiveBoundedTaskWrapper(IContext contextToSet, BoundedTask<V> action) {
        // Covers the whole range, from 0 inclusive to getSize() exclusive.
        this(contextToSet, 0, action.getSize(), action);
    }

    /**
     * Constructor.
     * @param contextToSet the context to set
     * @param from the start index (inclusive)
     * @param to the end index (exclusive)
     * @param action the task to recursively process
     */
    protected ContextualCancellableRecursiveBoundedTaskWrapper(IContext contextToSet, int from, int to, BoundedTask<V> action) {
        super(contextToSet);
        this.from = from;
        this.to = to;
        this.action = action;
    }

    @Override
    protected V compute() {
        try {
        	// The action may split the range into subtasks through createTask.
        	return (V) this.action.computeRange(this, this.from, this.to);
        }catch (Exception ex) {
        	// The failure is recorded on the task instead of being thrown.
        	completeExceptionally(ex);
        	// null stands as the result of a failed task.
        	return null;
        }
    }

    public ForkJoinTask<V> createTask(BoundedTask<V> action, int from, int to) {
        // The child's snapshot is read from the context on the thread calling this, which has this
        // task's values set.
        return new ContextualCancellableRecursiveBoundedTaskWrapper<>(this.contextToSet, from, to, action);
    }
}
