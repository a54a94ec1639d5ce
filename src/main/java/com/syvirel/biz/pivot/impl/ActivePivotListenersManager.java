package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class managing transaction listener notification for an {@link IMultiVersionActivePivot active pivot}.
 * <p>
 * Notifications are run as {@link NotifyListenersAction tasks} on a shared thread pool and can be awaited.
 */
public class ActivePivotListenersManager {

	/** Logger */
	private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotListenersManager.class);

	/** Underlying transaction manager */
	protected final MultiVersionActivePivot pivot;

	/** List of transaction listeners */
	protected final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners;

	/** Current notification action, if any */
	protected volatile NotifyListenersAction currentAction;

	/**
	 * Constructor
	 * @param pivot a {@link MultiVersionActivePivot}.
	 */
	public ActivePivotListenersManager(MultiVersionActivePivot pivot) {
		this.pivot = pivot;

		// Create the list of registered listeners.
		this.listeners = new CopyOnWriteArrayList<ITransactionListener<? super IActivePivotTransactionInfo>>();
	}

	/**
	 * @return listeners
	 */
	public List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners() {
		return this.listeners;
	}

    /**
     * Wait until the listener notification action, if one is present, is done.
     */
    public void awaitNotificationAction() {
        final NotifyListenersAction action = this.currentAction;
        if (action != null) {
            // The field is read once into a local because the running action clears currentAction
            // when it finishes.
            action.join();
        }
    }

 	/**
	 * Check whether the notifications of the given action's version are done.
	 * @param action the action to check
	 * @return a boolean indicating whether the notifications are done
	 */
	protected boolean isActionFinished(NotifyListenersAction action) {
		return action.info.getActivePivotVersion().areNotificationsDone();
	}

	/**
	 * Check none are still running and notify all listeners.
	 * 
	 * @param info the transaction info
	 * @return the submitted notification task
	 */
	public ForkJoinTask<?> notifyListeners(IActivePivotTransactionInfo info) {
		final NotifyListenersAction prevAction = this.currentAction;
		// Only one notification may run at a time. Callers must wait for the previous one, for
		// example with awaitNotificationAction, or this throws.
		if (prevAction != null && !prevAction.isDone()) {
			throw new IllegalStateException("Another action is currently being executed: " + prevAction);
		}

		// Copy the listeners list, to prevent new listeners to be notified of
		// this previous transaction.
		List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners = new ArrayList<>(getListeners());

		final NotifyListenersAction action = new NotifyListenersAction(listeners, info);
		
		// Note this task is not done yet when this is called
		info.setProcessingTask(action);
		
		// Published before submission so awaitNotificationAction can join it. The task itself
		// clears the field.
		currentAction = action;
		
		QFSPools.commonPool().submit(action);
		
		return action;
	}

	/**
	 * {@link ActivePivotListenersManager} task notifying the registered listeners of newly committed versions
	 * with an auxiliary {@link RecursiveAction}
	 */
	protected class NotifyListenersAction extends RecursiveAction {

		/** SerialVersionUID */
		private static final long serialVersionUID = 1L;

		/** The listeners to notify for this action */
		protected final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners;
		/** The transaction info relative to this action */
		protected final IActivePivotTransactionInfo info;

		public NotifyListenersAction(List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners, IActivePivotTransactionInfo info) {
			this.listeners = listeners;
			this.info = info;
		}
		
		@Override
		protected void compute() {
			final IMultiVersionActivePivot pivot = ActivePivotListenersManager.this.pivot;
			final IActivePivotTransactionInfo info = this.info;
			final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners = this.listeners;
			int numListeners = listeners.size();
			try {
				// Each listener is wrapped in its own task. The tasks run sequentially in list
				// order, not in parallel.
				ForkJoinTask<?>[] tasks = new ForkJoinTask<?>[numListeners]; 
				for (int i = 0; i < numListeners; i++) {
					final ITransactionListener<? super IActivePivotTransactionInfo> listener = listeners.get(i);
					tasks[i] = new RecursiveAction() {
						private static final long serialVersionUID = 1L;
						@Override
						protected void compute() {
							listener.transactionCommitted(pivot.getId(), info.getId(), info);
						}
					};
				}
				
				// Notify the listeners one after the other
				for (ForkJoinTask<?> t : tasks) {
					// invoke runs the task in the current thread and rethrows its failure. A
					// listener that throws stops notification of the listeners after it, and the
					// failure is logged below.
					t.invoke();
				}

			} catch (Throwable t) {
				LOGGER.log(Level.WARNING, "Unexpected error when processing commit actions", t);
			} finally {
				// Cleared even after a failure so the next notifyListeners call is not rejected.
				currentAction = null;
				// Completion is reported to the transaction info last, after currentAction has
				// been cleared.
				info.notifyProcessingTaskCompletion(this);
			}
		}

		@Override
        public String toString() {
            return "NotifyListenersAction [listeners=" + this.listeners + ", info=" + this.info + "]";
        }
	}
}
