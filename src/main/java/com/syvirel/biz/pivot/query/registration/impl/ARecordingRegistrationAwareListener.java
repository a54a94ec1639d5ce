package com.syvirel.biz.pivot.query.registration.impl;

import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithId;
import com.syvirel.biz.pivot.query.registration.impl.ACancellableRegistration.RegistrationState;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registration aware listener able to record the updates made to the listener during the initialization of the query.
 * <p/>
 * In this way, the query will proceed through all updates without missing any. It will also be possible to drop an update if the internal query is currently canceled.
 *
 */
public abstract class ARecordingRegistrationAwareListener<R, U extends IContinuousQueryUpdate<R>> extends ARegistrationAwareListener<R, U> {
	/**
	 * The updates executed during initialization (if any).
	 */
	protected NavigableMap<Long, U> initializationUpdates;

	/**
	 * Constructor.
	 *
	 * @param registrationState
	 *            Registration state
	 */
	public ARecordingRegistrationAwareListener(final AtomicReference<RegistrationState> registrationState) {
		super(registrationState);
	}

	/**
	 * Logic adopted depending on the state of the query: if it is initializing, add the update in a cache.
	 * <p/>
	 * Thread safety to avoid losing an update if it is being processed by another thread.
	 *
	 * @return True if the event should be ignored, otherwise false
	 */
	@Override
	protected boolean shouldIgnoreEvent(final U untypedUpdate) {
		// Test the current state of the initialization
		RegistrationState state = this.registrationState.get();
		// An unlocked read avoids the monitor once the registration is past initialization.
		if (isInitializing(state)) {
			synchronized (this.registrationState) {
				// Re-evaluate the state within the monitor, as it may have changed concurrently.
				state = this.registrationState.get();
				// The first event while INITIALIZING marks MISSED_EVENT, recording that a replay
				// is needed.
				if (state == RegistrationState.INITIALIZING) {
					this.registrationState.set(state = RegistrationState.MISSED_EVENT);
				}
				// Check if we must cache that update.
				if (isInitializing(state)) {
					if (this.initializationUpdates == null) {
						this.initializationUpdates = new ConcurrentSkipListMap<>();
					}
					// Updates must implement IContinuousQueryUpdateWithId. An update with an
					// already recorded event id replaces the earlier one.
					this.initializationUpdates.put(((IContinuousQueryUpdateWithId) untypedUpdate).getEventId(), untypedUpdate);

					// This wakes replayInitializationUpdates if it is waiting for more updates.
					if (state.equals(RegistrationState.REPLAY)) {
						this.registrationState.notifyAll();
					}

					return true;
				}
			}
		}

		// Check if the parent query has been stopped.
		if (state == RegistrationState.STOPPED || state == RegistrationState.RESTART) {
			return true;
		}

		final SortedMap<Long, U> initializationUpdates = this.initializationUpdates;
		// Reaching here means the query is registered: the recorded updates should all have been replayed
		if (initializationUpdates != null) {
			if (!initializationUpdates.isEmpty()) {
				handleMissedInitializationUpdates();
			}
			this.initializationUpdates = null;
		}

		return false;
	}

	/**
	 * Performs a collection of updates caught up during initialization by the query.
	 */
	protected void handleMissedInitializationUpdates() {
		throw new IllegalStateException("There should not be any missed initialization events");
	}

	/**
	 *
	 * @param state
	 *            Current state
	 * @return Whether the state is one describing that the continuous query is initializing or not
	 */
	protected boolean isInitializing(final RegistrationState state) {
		// REPLAY counts as initializing, so updates arriving during replay are recorded in order
		// instead of being applied directly.
		switch (state) {
			case INITIALIZING:
			case MISSED_EVENT:
			case REPLAY:
				return true;
			default:
				return false;
		}
	}

	/**
	 *
	 * @return Whether this {@link ARecordingRegistrationAwareListener} has still some updates left to replay
	 */
	protected boolean hasUpdatesToReplay() {
		return this.initializationUpdates != null && !this.initializationUpdates.isEmpty();
	}
}
