package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableForkJoinTask;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * Extension of {@link CancellableForkJoinTask} for setting a context on threads executing the tasks.
 * 
 * @see CancellableCountedCompleterWithChildren
 */
public abstract class ContextualCancellableForkJoinTask<T> extends CancellableForkJoinTask<T> {

    /**
     * Serial version UID.
     */
	private static final long serialVersionUID = 1L;
	
	/** The context we set, if any, otherwise null. */
	protected final IContext contextToSet;
	
	/** The snapshot we set, if any, otherwise null. */
	protected final IContextSnapshot contextSnapshotToSet;
	
	/** The snapshot of the context we override, if any, otherwise null. */
	protected IContextSnapshot previousContextSnapshot;

	/**
	 * Constructor.
	 * 
	 * @param contextToSet the context to set 
	 */
	public ContextualCancellableForkJoinTask(IContext contextToSet) {
		this.contextToSet = contextToSet;
		// The snapshot is read at construction, on the constructing thread, not when the task
		// runs.
		this.contextSnapshotToSet = contextToSet != null ? contextToSet.getAllUser() : null;
	}

	/**
	 * Constructor.
	 * 
	 * @param contextToSet the context to set
	 * @param contextSnapshotToSet the snapshot to set
	 */
	public ContextualCancellableForkJoinTask(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		this.contextToSet = contextToSet;
		this.contextSnapshotToSet = contextSnapshotToSet;
	}

	/**
	 * Sets the context values to compute on the current thread, that will be restored when the execution ends.
	 * We capture the {@link IContext} and the {@link IContextSnapshot} to set into our execution context 
	 * and those object will be used at the right moment in the execution of the task.
	 */
	@Override
	protected void pushExecutionContext() {
		// The parent's execution context is pushed before this one.
		super.pushExecutionContext();
		
		IContext context = this.contextToSet;
		IContextSnapshot contextSnapshotToSet = this.contextSnapshotToSet;
		if (context != null) {
			// Saved so popExecutionContext can put back the executing thread's values.
			this.previousContextSnapshot = context.getAllUser();
			// Cleared even with no snapshot to set, so no leftover thread values reach the task.
			context.clear();
			if (contextSnapshotToSet != null && !contextSnapshotToSet.isEmpty()) {
				context.setAll(contextSnapshotToSet);
			}
		}
	}

	/**
	 * Restores the values that were previously set to compute in this thread.
	 */
	@Override
	protected void popExecutionContext() {
		// The parent's context is popped first, then this one is restored.
		super.popExecutionContext();
		
		IContext context = this.contextToSet;
		IContextSnapshot previousContextSnapshot = this.previousContextSnapshot;
		if (context != null) {
			context.clear();
			if (previousContextSnapshot != null && !previousContextSnapshot.isEmpty()) {
				context.setAll(previousContextSnapshot);
			}
			// Dropped so a second pop without a push only clears the context.
			this.previousContextSnapshot = null;
		}
	}

}
