package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveAction;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.impl.VersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeStatistics;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

/**
 * Creates the tasks needed for a {@link IRegisteredGetAggregatesContinuousQuery}.
 *
 * @param <E> type of event
 *
 */
public class NotificationTaskCreator<E> extends ANotificationTaskCreator {

	/** The registered query to be notified */
	protected final IRegisteredGetAggregatesContinuousQuery registeredQuery;

	/** Monitor of the continuous query that will be notified */
	protected final ContinuousQueryNodeMonitor cQueryNodeMonitor;

	/** List of deltas added by the past transactions */
	protected final ICellSet added;

	/** List of deltas removed by the past transaction */
	protected final ICellSet removed;

	/** Fired event that led to this notification */
	protected final E event;

	/** Fired event id that led to this notification */
	protected final long eventId;

	/**
	 * Constructor.
	 *
	 * @param pivot the active pivot version on which the update took place
	 * @param datastore the related datastore version
	 * @param registeredQuery the query to be notified
	 * @param cQueryNodeMonitor Monitor relative to the query
	 * @param contextSnapshot context in which the notification update should be
	 *            performed
	 * @param added list of deltas added by the latest transactions
	 * @param removed list of deltas removed by the latest transactions
	 * @param event event that impacted the pivot and has created an update
	 * @param eventId long identifier of the transaction
	 */
	public NotificationTaskCreator(
            final IActivePivotVersion pivot,
            final IDatastoreVersion datastore,
            final IRegisteredGetAggregatesContinuousQuery registeredQuery,
            final ContinuousQueryNodeMonitor cQueryNodeMonitor,
            final IContextSnapshot contextSnapshot,
            final ICellSet added,
            final ICellSet removed,
            final E event,
            final long eventId) {
		super(pivot, datastore, contextSnapshot);
		this.registeredQuery = registeredQuery;
		this.cQueryNodeMonitor = cQueryNodeMonitor;
		this.added = added;
		this.removed = removed;
		this.event = event;
		this.eventId = eventId;
	}

	@Override
	public List<ForkJoinTask<Void>> createNotificationTasks() {
		// Listeners are read from the query wrapped by the registered query. If there are none,
		// the result is an empty immutable list.
		final IGetAggregatesContinuousQuery cQuery = registeredQuery.getContinuousQuery();
		if (cQuery.getListeners() != null) {
			final List<ForkJoinTask<Void>> tasks = new ArrayList<>();

			// One task per listener, all sharing the node monitor and the same added and removed
			// cell sets.
			for (final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener : cQuery.getListeners()) {
				tasks.add(new GetAggregatesContinuousQueryNotificationTask(listener, cQueryNodeMonitor));
			}

			return tasks;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Task notifying results of a {@link IGetAggregatesContinuousQuery continuous query} registered to an ActivePivot to one of its
	 * listeners.
	 */
	protected class GetAggregatesContinuousQueryNotificationTask extends CancellableRecursiveAction {

		/**
		 * UID.
		 */
		private static final long serialVersionUID = 1L;

		/** The listener to notify */
		private final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener;

		/** Monitoring of the evaluation */
		protected final ContinuousQueryNodeMonitor cQueryMonitor;

		/**
		 * Constructor.
		 *
		 * @param listener the continuous query listener. The listener will be notified with the result of the query.
		 * @param cQueryMonitor monitor of the query that will be run and updated
		 */
		private GetAggregatesContinuousQueryNotificationTask(
                final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener,
                final ContinuousQueryNodeMonitor cQueryMonitor
				) {
			this.listener = listener;
			this.cQueryMonitor = cQueryMonitor;
		}

		/**
		 * Each listener receives its own update, built from the query held by the node monitor
		 * rather than from registeredQuery.
		 */
		@Override
		protected void compute() {
			// Let's measure the duration from this moment.
			final long startTime = System.nanoTime();
			final IContextSnapshot previousContext = ensureContext();
			try {
				final IVersionedContinuousQueryUpdate<ICellSet> update = new VersionedContinuousQueryUpdate<>(
                        pivot,
                        datastore,
                        cQueryMonitor.getQuery(),
                        event,
                        eventId,
                        added,
                        removed);
				listener.viewUpdated(update);
			} finally {
				// Runs even when viewUpdated throws, so the worker thread never keeps this
				// notification's context.
				restoreContext(previousContext);

				// Publication time is recorded on both success and failure, but only when a
				// monitor is present and its statistics are enabled.
				if (cQueryMonitor != null) {
					ContinuousQueryNodeStatistics statistics = cQueryMonitor.getStatistics();
					if (statistics.isEnabled()) {
						statistics.recordUpdatePublication(event, System.nanoTime() - startTime);
					}
				}
			}
		}

		/**
		 * @return The monitor of the {@link IContinuousQuery continuous query} handled by this task.
		 */
		protected ContinuousQueryNodeMonitor getContinuousQueryMonitor() {
			return cQueryMonitor;
		}
	}
}
