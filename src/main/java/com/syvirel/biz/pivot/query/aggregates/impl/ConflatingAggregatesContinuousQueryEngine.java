package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IMergeableEvent;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.query.aggregates.IStream;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends {@link AAggregatesContinuousQueryEngine} to manage aggregates continuous queries with
 * conflation of the events.
 * <p>
 * The events are processed one at a time, in the order they were received. A thread that
 * brings an event while another event is being processed does not wait: its event is queued and
 * the thread that is processing takes it when it is done. While events wait in the queue, an
 * event that implements {@link IMergeableEvent} is merged into the event that precedes it when
 * both come from the same stream and apply to the same branch, so that bursts of events lead to
 * fewer, larger, evaluations of the continuous queries.
 * <p>
 * A {@link IResettingEvent resetting event} makes all the waiting events meaningless: they are
 * dropped and the engine is reset.
 */
public class ConflatingAggregatesContinuousQueryEngine extends AAggregatesContinuousQueryEngine {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(ConflatingAggregatesContinuousQueryEngine.class.getName());

	/** The plugin type */
	public static final String PLUGIN_KEY = "CONFLATE";

	/** The events waiting to be processed, guarded by {@link #queueLock} */
	protected final transient Deque<PendingEvent<?>> pendingEvents = new ArrayDeque<>();

	/** Guards the queue and the {@link #draining} flag */
	protected final transient Object queueLock = new Object();

	/** Only one event is processed at a time */
	protected final transient Object processingLock = new Object();

	/** True while a thread takes the events out of the queue to process them */
	protected boolean draining = false;

	/** Number of events merged into a preceding event */
	protected final AtomicLong conflatedEvents = new AtomicLong();

	/** Number of waiting events dropped by a resetting event */
	protected final AtomicLong droppedEvents = new AtomicLong();

	/**
	 * Constructor
	 *
	 * @param activePivot the Active Pivot
	 */
	public ConflatingAggregatesContinuousQueryEngine(final IMultiVersionActivePivot activePivot) {
		super(activePivot);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public <EventType> boolean onEvent(IStream<EventType> stream, EventType event, IEpoch epoch) {
		// A resetting event is never queued or merged. It empties the queue first, then takes
		// processingLock, so the reset waits for an evaluation already running to finish.
		if (isResetEvent(event)) {
			synchronized (queueLock) {
				// Counted before the clear, which loses the size. An event already taken by the
				// draining thread is not in the queue and is not counted.
				droppedEvents.addAndGet(pendingEvents.size());
				pendingEvents.clear();
			}
			synchronized (processingLock) {
				reset(((IResettingEvent) event).hasSchemaChanged());
			}
			return true;
		}

		// The heads and the version are the ones known when the event is received
		final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads = getEventHeads(event, epoch);
		final IActivePivotVersion pivotVersion = getEventPivotVersion(event, epoch, heads);
		// Every path returns true, including this one where the event is dropped without being
		// queued.
		if (pivotVersion == null) {
			// Nothing to evaluate the queries on, the event is dropped
			return true;
		}

		// The branch and version are captured on arrival, so a waiting event keeps the pivot state
		// it was received with unless a later merge replaces it.
		final PendingEvent<EventType> pending = new PendingEvent<>(stream, event, epoch, getEventBranch(event, epoch), pivotVersion, heads);
		synchronized (queueLock) {
			enqueue(pending);
			// Draining is checked and set in the same queueLock block as the enqueue, so only one
			// thread drains at a time. A thread that finds it true leaves its event to that thread
			// and returns at once.
			if (draining) {
				// The thread processing the events will take this one
				return true;
			}
			draining = true;
		}
		// Drain runs outside queueLock, so other threads can keep enqueuing and merging while
		// events are processed.
		drain();
		return true;
	}

	/**
	 * Adds an event to the queue, merging it into the last waiting event when possible. Called
	 * while holding {@link #queueLock}.
	 *
	 * @param pending the event
	 */
	protected void enqueue(PendingEvent<?> pending) {
		final PendingEvent<?> last = pendingEvents.peekLast();
		if (last != null) {
			final PendingEvent<?> merged = merge(last, pending);
			if (merged != null) {
				// The merged event takes the place of the last one, so the queue does not grow.
				// Example: three mergeable events in a row leave one entry and add 2 to
				// conflatedEvents.
				pendingEvents.pollLast();
				pendingEvents.addLast(merged);
				conflatedEvents.incrementAndGet();
				return;
			}
		}
		pendingEvents.addLast(pending);
	}

	/**
	 * Merges a new event into the last waiting one.
	 *
	 * @param last the last waiting event
	 * @param next the new event
	 * @return the merged event, or null when the two events cannot be merged
	 */
	@SuppressWarnings("unchecked")
	protected <E> PendingEvent<E> merge(PendingEvent<E> last, PendingEvent<?> next) {
		// Only the last waiting event is a candidate, so an event of another stream or branch in
		// between stops merging and keeps the order of arrival.
		if (last.stream != next.stream
				|| !Objects.equals(last.branch, next.branch)
				|| !(last.event instanceof IMergeableEvent)
				|| !(next.event instanceof IMergeableEvent)
				|| last.event.getClass() != next.event.getClass()) {
			return null;
		}
		final E mergedEvent;
		try {
			mergedEvent = ((IMergeableEvent<E>) last.event).mergeEvents((E) next.event);
		} catch (RuntimeException e) {
			// A failed merge is not fatal: both events stay in the queue and are processed
			// separately.
			LOGGER.log(Level.WARNING, "The events " + last.event + " and " + next.event + " could not be merged, they are processed one after the other.", e);
			return null;
		}
		if (mergedEvent == null) {
			return null;
		}
		// The merged event goes up to the newest version
		final IActivePivotVersion version = getEventPivotVersion(mergedEvent, next.epoch, next.heads);
		return new PendingEvent<>(
				last.stream,
				mergedEvent,
				next.epoch,
				next.branch,
				version != null ? version : next.pivotVersion,
				next.heads);
	}

	/**
	 * Processes the waiting events until the queue is empty.
	 */
	protected void drain() {
		while (true) {
			final PendingEvent<?> pending;
			synchronized (queueLock) {
				// Draining is cleared in the same locked block that finds the queue empty. An
				// event enqueued right after that sees draining false and is drained by its own
				// thread, so no event is left waiting.
				pending = pendingEvents.pollFirst();
				if (pending == null) {
					draining = false;
					return;
				}
			}
			try {
				process(pending);
			} catch (Throwable t) {
				// The failures of the evaluation are reported by the event handling action; this
				// keeps the queue going whatever happens.
				LOGGER.log(Level.SEVERE, "Unexpected failure while processing the event " + pending.event, t);
			}
		}
	}

	/**
	 * Evaluates the continuous queries for one event and publishes their updates.
	 *
	 * @param pending the event
	 */
	protected <E> void process(PendingEvent<E> pending) {
		// The same lock as reset, so an evaluation and a reset never overlap.
		synchronized (processingLock) {
			doOnEvent(pending.stream, pending.event, pending.pivotVersion, pending.heads);
		}
	}

	/**
	 * @return the number of events waiting to be processed
	 */
	public int getNbOfPendingEvents() {
		synchronized (queueLock) {
			return pendingEvents.size();
		}
	}

	/**
	 * @return the number of events merged into a preceding event
	 */
	public long getNbOfConflatedEvents() {
		return conflatedEvents.get();
	}

	/**
	 * @return the number of waiting events dropped by resetting events
	 */
	public long getNbOfDroppedEvents() {
		return droppedEvents.get();
	}

	/**
	 * An event waiting to be processed, with the state of the pivot when it was received.
	 *
	 * @param <E> the type of the event
	 */
	protected static class PendingEvent<E> {

		/** The stream of the event */
		protected final IStream<E> stream;

		/** The event */
		protected final E event;

		/** The epoch of the event, may be null */
		protected final IEpoch epoch;

		/** The branch the event applies to */
		protected final String branch;

		/** The version of the pivot the event applies to */
		protected final IActivePivotVersion pivotVersion;

		/** The heads of the pivot */
		protected final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

		/**
		 * Constructor.
		 *
		 * @param stream the stream of the event
		 * @param event the event
		 * @param epoch the epoch of the event, may be null
		 * @param branch the branch the event applies to
		 * @param pivotVersion the version of the pivot the event applies to
		 * @param heads the heads of the pivot
		 */
		protected PendingEvent(IStream<E> stream, E event, IEpoch epoch, String branch, IActivePivotVersion pivotVersion,
				Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
			this.stream = stream;
			this.event = event;
			this.epoch = epoch;
			this.branch = branch;
			this.pivotVersion = pivotVersion;
			this.heads = heads;
		}
	}

}
