package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinTask;

/**
 * Abstract creator of the {@link ForkJoinTask}s that send the notifications of a continuous query.
 * 
 */
public abstract class ANotificationTaskCreator {
	/** Pivot to notify */
	protected final IActivePivotVersion pivot;
	/** Datastore of the pivot */
	protected final IDatastoreVersion datastore;
	/**
	 * Snapshot context of the continuous query
	 */
	protected final IContextSnapshot contextSnapshot;

	/**
	 * Constructor
	 * 
	 * @param pivot pivot to notify
	 * @param datastore datastore version
	 * @param contextSnapshot context snapshot of the continuous query
	 */
	public ANotificationTaskCreator(IActivePivotVersion pivot, IDatastoreVersion datastore, IContextSnapshot contextSnapshot) {
		this.pivot = pivot;
		this.datastore = datastore;
		this.contextSnapshot = contextSnapshot;
	}

	/**
	 * Creates notification tasks
	 * 
	 * @return List of concurrent tasks to run
	 */
	public abstract List<ForkJoinTask<Void>> createNotificationTasks();

	/**
	 * Sets in the pivot context the values contained in the context snapshot
	 * @return the current pivot context snapshot
	 */
	protected IContextSnapshot ensureContext() {
		// The user values present before the call are captured before clear() wipes them; the
		// caller must hand the returned snapshot to restoreContext.
		final IContext context = pivot.getContext();
		final IContextSnapshot previousContext = context.getAllUser();
		context.clear();
		// After this loop the context holds only the snapshot's values, so nothing from the
		// previous user context leaks into the notification.
		for (Map.Entry<Class<? extends IContextValue>, IContextValue> entry : contextSnapshot.getContextValues()
				.entrySet()) {
			context.set((Class) entry.getKey(), entry.getValue());
		}
		return previousContext;
	}

	/**
	 * Sets the given context snapshot to the context of the pivot
	 * @param contextToRestore the context to restore to the pivot
	 */
	protected void restoreContext(IContextSnapshot contextToRestore) {
		IContext context = pivot.getContext();

		// Clearing first drops values set by ensureContext that the restored snapshot does not
		// contain.
		context.clear();
		context.setAll(contextToRestore);
	}
}
