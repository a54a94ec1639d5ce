package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.impl.BoundedAction;
import com.syvirel.biz.pivot.context.IContext;

/**
 * Extension of {@link ContextualCancellableRecursiveAction} processing a {@link BoundedAction}
 * over a range of indexes.
 *
 * @see BoundedAction
 */
public class ContextualCancellableRecursiveBoundedAction extends ContextualCancellableRecursiveAction implements BoundedAction.IBoundedActionExecutor {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Start index.
     */
    protected final int from;

    /**
     * End index.
     */
    protected final int to;

    /**
     * Bounded action to process.
     */
    protected final BoundedAction action;

    /**
     * Constructor.
     * @param contextToSet the context to set
     * @param action the action to recursively process
     */
    public ContextualCancellableRecursiveBoundedAction(IContext contextToSet, BoundedAction action) {
        // Covers the whole range, from 0 inclusive to getSize() exclusive.
        this(contextToSet, 0, action.getSize(), action);
    }

    /**
     * Constructor.
     * @param contextToSet the context to set
     * @param from the start index (inclusive)
     * @param to the end index (exclusive)
     * @param action the action to recursively process
     */
    protected ContextualCancellableRecursiveBoundedAction(IContext contextToSet, int from, int to, BoundedAction action) {
        super(contextToSet);
        this.from = from;
        this.to = to;
        this.action = action;
    }

    @Override
 	protected void compute() {
        try {
            // The action may split the range into subtasks through createTask.
            this.action.computeRange(this, this.from, this.to);
        }catch (Exception ex) {
        	// The failure is recorded on the task instead of being thrown from compute.
        	completeExceptionally(ex);
        }
    }

    @Override
    public ContextualCancellableRecursiveBoundedAction createTask(BoundedAction action, int from, int to) {
        // Checked each time a subtask is about to be created.
        interruptor.checkInterruption();
        // The child constructor reads getAllUser on the thread calling this, which is running with
        // this task's context set, so the child sees the same values.
        return new ContextualCancellableRecursiveBoundedAction(this.contextToSet, from, to, action);
    }
}
