package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.impl.LongBoundedAction;
import com.syvirel.biz.pivot.context.IContext;

/**
 * Extension of {@link ContextualCancellableRecursiveAction} which configure the recursive action to bounded sequence
 * of the given {@link LongBoundedAction}.
 * The {@link LongBoundedAction} is seen as a sequential operation which is split according to the action definition subRange
 * definition.
 * The bounds is specified by the defined long interval or a part of it.
 *
 */
public class LongContextualCancellableRecursiveBoundedAction extends ContextualCancellableRecursiveAction implements LongBoundedAction.ILongBoundedActionExecutor{
	
	/** Serialization version */
	private static final long serialVersionUID = 1L;
	
	/** The beginning of the range bounds of this action */
	protected final long from;
	/** The end of the range bounds of this action */
	protected final long to;
	
	/** The reference of the underlying action */
	protected final LongBoundedAction action;
	
	/**
	 * Constructor.
	 * @param contextToSet The {@link IContext} to propagate to this task and to its forks
	 * @param action The {@link LongBoundedAction} to execute
	 */
	public LongContextualCancellableRecursiveBoundedAction(IContext contextToSet, LongBoundedAction action) {
		// Covers the whole range [0, size) of the action.
		this(contextToSet, 0, action.getSize(), action);
	}
	
	/**
	 * Constructor.
	 * @param contextToSet The {@link IContext} that need to be propagated within several {@link Thread}
	 * @param from The beginning of the range of this action
	 * @param to The end of the range of this action
	 * @param action The {@link LongBoundedAction} to execute on the range
	 */
	protected LongContextualCancellableRecursiveBoundedAction(IContext contextToSet, long from, long to, LongBoundedAction action) {
		super(contextToSet);
		// from is included and to is excluded, as in createTask.
		this.from = from;
		this.to = to;
		this.action = action;
	}

	@Override
	protected void compute() {
		try {
			// The action decides how to split and calls createTask for each sub-range.
			action.computeRange(this, from, to);
		} catch (Exception ex) {
			// The exception is recorded on this task instead of being thrown, so a later join
			// reports the failure.
			completeExceptionally(ex);
		}
	}
	
	/**
	 * Create a sub {@link LongBoundedAction.ILongBoundedActionExecutor} on a part of the underlying {@link LongBoundedAction}.
	 * @param action The action managing a subpart of the range
	 * @param from The first point of the range (included)
	 * @param to The last point of the range (excluded)
	 */
	@Override
	public LongContextualCancellableRecursiveBoundedAction createTask(LongBoundedAction action, long from, long to) {
		// Interruption is checked each time a sub-range task is created, so a cancelled
		// computation stops splitting.
		interruptor.checkInterruption();
		// The subtask carries the same context but no snapshot.
		return new LongContextualCancellableRecursiveBoundedAction(contextToSet, from, to, action);
	}
}
