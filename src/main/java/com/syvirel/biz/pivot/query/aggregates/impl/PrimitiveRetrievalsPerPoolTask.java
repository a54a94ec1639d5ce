package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.pool.IMixedWorkloadPool;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;

import java.util.concurrent.ForkJoinPool;

/**
 * Task in charge of executing all the primitive retrieval tasks for a single {@link IMixedWorkloadPool}.
 * Primitive retrieval tasks are grouped per location, the location will actually stay attached to those retrievals.
 * 
 *
 */
public class PrimitiveRetrievalsPerPoolTask extends CancellableCountedCompleterWithChildren<Void> {

	/**
	 * UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Property to specify full forking should be used to execute primitive retrievals in the specific case of
	 * continuous queries.
	 * <br> The default value is <code>false</code>.
	 */
	public static final String PRIMITIVE_FULL_FORK = "queries.continuous.primitive.fullFork";
	
	/** The pool for which all primitive retrievals will be executed in this tasks */
	protected IMixedWorkloadPool taskPool;
	
	/** Subtasks to run */
	protected PrimitiveRetrievalsPerPoolPerLocationTask[] subtasks;
	
	/**
	 * Builds one subtask per location slot that holds retrievals, registering itself as a child of
	 * the completer first.
	 */
	public PrimitiveRetrievalsPerPoolTask(
			CancellableCountedCompleter<?> completer,
			ExecutionPlan executionPlan,
			IMixedWorkloadPool pool
			) {
		super(completer);
		CancellableCountedCompleterWithChildren.addChild(completer, this);
		this.taskPool = pool;
		
		// Non-continuous queries always fork. The property only matters for continuous queries,
		// and any value other than "true" (ignoring case) reads as false.
		boolean fullFork = !executionPlan.getRetriever().isContinuous || Boolean.valueOf(System.getProperty(PRIMITIVE_FULL_FORK, "false"));
		
		IColumn<IPrimitiveRetrieval[]> retrievalsColumn = executionPlan.primitiveRetrievals;
		final int maxLocations = retrievalsColumn.getCapacity();
		// The array is indexed by absolute location index, so slots for locations without
		// retrievals stay null.
		this.subtasks = new PrimitiveRetrievalsPerPoolPerLocationTask[maxLocations];
		for (int r = 0; r < maxLocations; r++) {
			IPrimitiveRetrieval[] retrievals = retrievalsColumn.read(r);
			if (retrievals != null) {
				PrimitiveRetrievalsPerPoolPerLocationTask subtask = new PrimitiveRetrievalsPerPoolPerLocationTask(this, pool, retrievals, fullFork);
				this.subtasks[r] = subtask;
			}
		}
	}
	
	/**
	 * Execute all the primitive retrieval tasks in this class asynchronously when possible.
	 */
	public void asyncExec() {

		// getPool() is null outside a ForkJoin worker thread. Forking is used only when already
		// running inside one of this pool's two ForkJoinPools; otherwise the task is submitted to
		// the query pool.
		final ForkJoinPool currentPool = getPool();
		if (currentPool == taskPool.getQueryPool() || currentPool == taskPool.getTransactionPool()) {
			fork();
		} else {
			taskPool.getQueryPool().submit(this);
		}
	}
	
	@Override
	protected void computeSafely() throws Throwable {
		// Subtasks are forked and not joined; completion comes through tryComplete in
		// afterCompute.
		for (int t = 0; t < subtasks.length; t++) {
			if (subtasks[t] != null) {
				subtasks[t].fork();
			}
		}
	}
	
	@Override
	protected void onCancelledComputation(Throwable t) {
		// On cancellation each subtask's work runs synchronously in the current thread instead of
		// being forked.
		for (int i = 0; i < subtasks.length; i++) {
			if (subtasks[i] != null) {
				subtasks[i].compute();
			}
		}
	}

	@Override
	protected void afterCompute(Throwable t) {
		tryComplete();
	}

	/**
	 * Needed in the context of a continuous query when we wait for forks to complete scopes.
	 * The work is considered completed once this task is done or all its subtasks have completed their work.
	 * 
	 * @return whether or not all the work has been successfully completed for this task.
	 */
	public boolean hasCompletedWork() {
		// A done task counts as complete even if a subtask never set its flag.
		if (this.isDone()) {
			return true;
		}
		
		for (PrimitiveRetrievalsPerPoolPerLocationTask subTask : subtasks) {
			if (subTask != null && !subTask.hasCompletedWork()) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName());
		b.append(" pool id = ").append(taskPool.getPoolId());
		return b.toString();
	}
	
	/**
	 * A {@link CancellableCountedCompleterWithChildren} that will execute all the primitives retrievals of a single
	 * location for the pool of this task.
	 *
	 */
	public static class PrimitiveRetrievalsPerPoolPerLocationTask extends CancellableCountedCompleterWithChildren<Void> {

		/**
		 * UID.
		 */
		private static final long serialVersionUID = 1L;
		
		/** The pool for which all primitive retrievals will be executed in this tasks */
		protected IMixedWorkloadPool pool;
		
		/** Array containing the retrievals for every absolute location index */
		protected IPrimitiveRetrieval[] retrievals;
		
		/** <code>true</code> to use fork mode when running the primitive retrievals */
		protected boolean forkRetrievals;

		/** Whether or not this task has completed its work. If false it might not have completed because of cancellation */
		protected boolean hasCompletedWork;

		/**
		 * Registers with the parent so the parent's completion accounts for this subtask.
		 */
		public PrimitiveRetrievalsPerPoolPerLocationTask(
				PrimitiveRetrievalsPerPoolTask completer,
				IMixedWorkloadPool pool,
				IPrimitiveRetrieval[] retrievals,
				boolean forkRetrievals) {
			super(completer);
			completer.addChild(this);
			this.pool = pool;
			this.retrievals = retrievals;
			this.forkRetrievals = forkRetrievals;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// The array can hold retrievals for other pools; only those bound to this task's pool
			// run here.
			for (int i = 0; i < retrievals.length; i++) {
				if (retrievals[i] != null && retrievals[i].getMixedWorkloadPool() == pool) {
					executeRetrieval(retrievals[i]);
				}
			}
			// Set only after every matching retrieval has been started without throwing. The
			// cancellation path below never sets it.
			hasCompletedWork = true;
		}

		/**
		 * Run the retrievals with the good parameter depending on the value of {@link #forkRetrievals}
		 */
		protected void executeRetrieval(IPrimitiveRetrieval retrieval) {
			// In fork mode the retrieval is only started asynchronously, so the flag means
			// started, not finished.
			if (forkRetrievals) {
				retrieval.asyncExec();
			} else {
				retrieval.syncExec();
			}
		}
		
		@Override
		protected void onCancelledComputation(Throwable t) {
			// Cancellation falls back to synchronous execution regardless of forkRetrievals.
			for (int i = 0; i < retrievals.length; i++) {
				if (retrievals[i] != null && retrievals[i].getMixedWorkloadPool() == pool) {
					retrievals[i].syncExec();
				}
			}
		}

		@Override
		protected void afterCompute(Throwable t) {
			tryComplete();
		}

		/**
		 * see {@link PrimitiveRetrievalsPerPoolTask#hasCompletedWork()} for explanation 
		 *
		 * @return whether or not all the work has been successfully completed for this task.
		 */
		public boolean hasCompletedWork() {
			return isDone() || hasCompletedWork;
		}

		@Override
		public String toString() {
			final StringBuilder b = new StringBuilder();
			b.append(this.getClass().getSimpleName());
			b.append(" pool id = ").append(pool.getPoolId());
			// The location is read from the first retrieval, since every retrieval in this array
			// belongs to one location.
			b.append(", location = ").append(retrievals[0].getLocation());
			return b.toString();
		}
	}
}
