package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * Subclass of {@link ContextualCancellableForkJoinTask} that propagate an {@link IContext} through the different {@link Thread}.
 * Its usage is the same as {@link RecursiveTask}
 *
 * @see java.util.concurrent.RecursiveTask
 */
public abstract class ContextualCancellableRecursiveTask<T> extends ContextualCancellableForkJoinTask<T> {

    
    /** Serialization version */
	private static final long serialVersionUID = 1L;

	/** Hold the action result */
    protected T result;

    /**
     * @param contextToSet The {@link IContext} which should be carried by this the task and its forks
     */
    public ContextualCancellableRecursiveTask(IContext contextToSet) {
		super(contextToSet);
	}
    
    /**
     * @param contextToSet The {@link IContext} which should be carried by this the task and its forks
     * @param contextSnapshotToSet The {@link IContextSnapshot} to set on this task
     */
    public ContextualCancellableRecursiveTask(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		super(contextToSet, contextSnapshotToSet);
	}
    
    // ---------------------------------------------------
    // Override ForkJoinTask
    // ---------------------------------------------------

    /**
     * The main computation performed by this task.
     * @return the result of the computation
     */
    protected abstract T compute();

    /**
     * Always returns true once compute() returns. An exception from compute() propagates instead
     * of being stored, and result is then left unchanged.
     */
    protected boolean executeTask() {
        result = compute();
        return true;
    }

    /**
     * Final so the value read back is always the field that executeTask and setRawResult write.
     */
    @Override
    public final T getRawResult() {
        return result;
    }

    @Override
    protected final void setRawResult(T value) {
        this.result = value;
    }
}
