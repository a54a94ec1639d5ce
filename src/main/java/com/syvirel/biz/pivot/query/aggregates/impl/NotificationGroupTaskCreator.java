package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveAction;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.biz.pivot.query.impl.ContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryStatistics;
import com.syvirel.fwk.query.IContinuousQueryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinTask;

/**
 * Creates the tasks needed for a {@link IMultiGetAggregatesNotificationContinuousQuery}.
 *
 * @param <E> type of event
 *
 */
public class NotificationGroupTaskCreator<E> extends ANotificationTaskCreator {

	/** The updated heads on which the continuous queries will be based */
	protected final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

	/** The continuous query being notified */
	protected final IMultiGetAggregatesNotificationContinuousQuery cQuery;

	/** Monitor regrouping continuous queries belonging to the group */
	protected final MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor;

	/** List of deltas added by the past transactions */
	protected final int[] added;

	/** List of deltas removed by the past transaction */
	protected final int[] removed;

	/** Fired event that led to this notification */
	protected final E event;

	/** Fired event id that led to this notification */
	protected final long eventId;

	/**
	 * Constructor.
	 *
	 * @param pivot the active pivot version on which the update took place
	 * @param datastore the related datastore version
	 * @param heads map of the pivot heads
	 * @param cQuery the query to be notified
	 * @param multiQueryMonitor Monitor relative to the continuous query group
	 * @param contextSnapshot context in which the notification update should be
	 *            performed
	 * @param added list of deltas added by the latest transactions
	 * @param removed list of deltas removed by the latest transactions
	 * @param event event that impacted the pivot and has created an update
	 * @param eventId long identifier of the Transaction
	 */
	public NotificationGroupTaskCreator(
            final IActivePivotVersion pivot,
            final IDatastoreVersion datastore,
            final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
            final IMultiGetAggregatesNotificationContinuousQuery cQuery,
            final MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor,
            final IContextSnapshot contextSnapshot,
            final int[] added,
            final int[] removed,
            final E event,
            final long eventId) {
		// The same added and removed arrays, heads and event are handed to every listener's
		// update, so they must stay unchanged once tasks are created.
		super(pivot, datastore, contextSnapshot);
		this.heads = heads;
		this.cQuery = cQuery;
		this.multiQueryMonitor = multiQueryMonitor;
		this.added = added;
		this.removed = removed;
		this.event = event;
		this.eventId = eventId;
	}

	@Override
	public List<ForkJoinTask<Void>> createNotificationTasks() {
		// A null listener collection yields an empty, immutable list rather than null.
		if (cQuery.getListeners() != null) {
			final List<ForkJoinTask<Void>> tasks = new ArrayList<>();

			// One task per listener, all sharing the group monitor; the tasks are only created
			// here, and the caller decides how to run them.
			for (final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>> listener : cQuery.getListeners()) {
				tasks.add(new MultiGetAggregatesNotificationContinuousQueryNotificationTask(listener, multiQueryMonitor));
			}

			return tasks;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Task notifying results of a {@link IMultiGetAggregatesNotificationContinuousQuery continuous multi query} registered
	 * on an ActivePivot to one of its listeners.
	 *
	 */
	protected class MultiGetAggregatesNotificationContinuousQueryNotificationTask extends CancellableRecursiveAction {

		/**
		 * UID.
		 */
		private static final long serialVersionUID = 1L;

		/** The listener to notify */
		private final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>> listener;

		/** Monitoring of the evaluation */
		protected final MultiGetAggregatesNotificationContinuousQueryMonitor cQueryMonitor;

		/**
		 * Constructor.
		 *
		 * @param listener the continuous query listener. The listener will be notified with the result of the query.
		 * @param multiQueryMonitor Monitor relative to the continuous query group
		 */
		protected MultiGetAggregatesNotificationContinuousQueryNotificationTask(
                final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>> listener,
                final MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor
				) {
			this.listener = listener;
			this.cQueryMonitor = multiQueryMonitor;
		}

		/**
		 * Each task builds its own update object, so listeners never share an update instance.
		 */
		@Override
		protected void compute() {
			// Let's measure the duration from this moment.
			final long startTime = System.nanoTime();
			final IContextSnapshot previousContext = ensureContext();
			try {
				final IContinuousQueryUpdateWithBranches<int[]> update = new ContinuousQueryUpdateWithBranches<>(
                        pivot,
                        datastore,
                        heads,
                        cQuery,
                        event,
                        eventId,
                        added,
                        removed);
				// If the listener throws, the finally block still restores the caller's context
				// and records the duration.
				listener.viewUpdated(update);
			} finally {
				// The context is restored before statistics are recorded, so recording runs in the
				// caller's context.
				restoreContext(previousContext);

				// The monitor is optional, and recording also waits on statistics being enabled;
				// with either missing, nothing is measured apart from the nanoTime reads.
				if (cQueryMonitor != null) {
					MultiGetAggregatesNotificationContinuousQueryStatistics statistics = cQueryMonitor.getStatistics();
					if (statistics.isEnabled()) {
						statistics.recordUpdatePublicationDuration(event, System.nanoTime() - startTime);
					}
				}
			}
		}

		/**
		 * @return The monitor relative to the{@link IMultiGetAggregatesNotificationContinuousQuery continuous query} handled by this task.
		 */
		public MultiGetAggregatesNotificationContinuousQueryMonitor getMultiQueryMonitor() {
			return cQueryMonitor;
		}
	}
}
