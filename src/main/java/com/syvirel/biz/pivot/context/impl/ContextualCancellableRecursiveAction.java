package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * Extension of {@link ContextualCancellableForkJoinTask} for actions without result.
 *
 * @see ContextualCancellableCountedCompleter
 */
public abstract class ContextualCancellableRecursiveAction extends ContextualCancellableForkJoinTask<Void> {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param contextToSet the context to set
	 */
	public ContextualCancellableRecursiveAction(IContext contextToSet) {
		super(contextToSet);
	}

	/**
	 * Constructor.
	 *
	 * @param contextToSet the context to set
	 * @param contextSnapshotToSet the snapshot to set
	 */
	public ContextualCancellableRecursiveAction(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		super(contextToSet, contextSnapshotToSet);
	}

	/**
	 * The task of this action.
	 */
	protected abstract void compute();

	/**
	 * Invokes compute, and return <code>true</code>.
	 * @return <code>true</code>
	 */
	protected boolean executeTask() {
		// Always true. The return value carries no result of the action.
		this.compute();
		return true;
	}

	/**
	 * The result is not used and should not be set.
	 *
	 * @return Null
	 */
	@Override
	public Void getRawResult() {
		// Always null, since the action has no result.
		return null;
	}

	/**
	 * The result is not used and should not be set.
	 */
	@Override
	protected void setRawResult(Void mustBeNull) {
	}
}
