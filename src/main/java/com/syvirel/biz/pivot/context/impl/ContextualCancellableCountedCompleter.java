package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

import java.util.concurrent.CountedCompleter;

/**
 * Extension of {@link CancellableCountedCompleterWithChildren} for setting a context on threads at task execution and restoring it at task finishing.
 * 
 * @see CountedCompleter
 */
public abstract class ContextualCancellableCountedCompleter<T> extends CancellableCountedCompleterWithChildren<T> {

    /**
     * Serial version UID.
     */
	private static final long serialVersionUID = 1L;
	
	/** The context we set, if any, otherwise null. */
	protected final IContext contextToSet;

	/** The snapshot we set, if any, otherwise null. */
	protected final IContextSnapshot contextSnapshotToSet;

	/** The snapshot of the context before we do it. */
	protected IContextSnapshot previousContextSnapshot;

	/**
	 * Constructor from an existing contextual task.
	 * 
	 * @param completer the contextual task 
	 */
	public ContextualCancellableCountedCompleter(ContextualCancellableCountedCompleter<?> completer) {
		// The child reuses the parent's context and snapshot rather than reading the context
		// again.
		this(completer, completer.contextToSet, completer.contextSnapshotToSet);
	}

	/**
	 * Constructor.
	 * 
	 * @param completer the parent task
	 * @param contextToSet the context to set 
	 */
	public ContextualCancellableCountedCompleter(CountedCompleter<?> completer, IContext contextToSet) {
		// The snapshot is read at construction, on the constructing thread, not when the task
		// runs.
		this(completer, contextToSet, contextToSet != null ? contextToSet.getAllUser() : null);
	}
	
	/**
	 * Constructor. The snapshot to set is taken from the user values of the given context.
	 * 
	 * @param interruptor the interruptor of the parent task
	 * @param contextToSet the context to set 
	 */
	public ContextualCancellableCountedCompleter(IInterruptor interruptor, IContext contextToSet) {
		super(interruptor);
		this.contextToSet = contextToSet;
		// Same as above: the snapshot is captured now, on the constructing thread.
		this.contextSnapshotToSet = contextToSet != null ? contextToSet.getAllUser() : null;
	}

	/**
	 * Constructor.
	 * 
	 * @param completer the parent task
	 * @param contextToSet the context to set
	 * @param contextSnapshotToSet the snapshot to set 
	 */
	public ContextualCancellableCountedCompleter(CountedCompleter<?> completer, IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		super((CountedCompleter<? extends T>) completer);
		this.contextToSet = contextToSet;
		this.contextSnapshotToSet = contextSnapshotToSet;
	}
	
	/**
	 * Sets the context values to compute on the current thread, that will be restored when the execution ends.
	 * We capture the {@link IContext} and the {@link IContextSnapshot} to set into our execution context 
	 * and those object will be used at the right moment in the execution of the task.
	 */
	protected void setContext() {
		IContext context = this.contextToSet;
		IContextSnapshot contextSnapshotToSet = this.contextSnapshotToSet;
		if (context != null) {
			// Saved so restoreContext can put back what the executing thread had before.
			this.previousContextSnapshot = context.getAllUser();
			// Cleared even when there is no snapshot to set, so the task never sees values left on
			// the thread.
			context.clear();
			if (contextSnapshotToSet != null && !contextSnapshotToSet.isEmpty()) {
				context.setAll(contextSnapshotToSet);
			}
		}
	}

	/**
	 * Restores the values that were previously set to compute in this thread.
	 */
	protected void restoreContext() {
		IContext context = this.contextToSet;
		IContextSnapshot previousContextSnapshot = this.previousContextSnapshot;
		if (context != null) {
			context.clear();
			if (previousContextSnapshot != null && !previousContextSnapshot.isEmpty()) {
				context.setAll(previousContextSnapshot);
			}
			// Dropped so a later restore without a new set only clears the context.
			this.previousContextSnapshot = null;
		}
	}	
	
	/**
	 * Sets the context and then executes the task through the parent class.
	 */
	@Override
	protected void execSafely() throws Throwable {
		// Set before the task body runs so that it sees the captured values.
		setContext();
		super.execSafely();
	}
	
	/**
	 * Executes the method of the parent class and then
	 * restores the previous context when the task finished.
	 */
	@Override
	protected void afterExec(Throwable ex) {
		// The parent's completion handling runs with the task's context still set. If it throws,
		// restoreContext is not reached.
		super.afterExec(ex);
		restoreContext();
	}
}
