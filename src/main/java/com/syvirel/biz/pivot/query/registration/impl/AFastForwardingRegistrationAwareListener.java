package com.syvirel.biz.pivot.query.registration.impl;

import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.registration.impl.ACancellableRegistration.RegistrationState;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registration aware listener that is able to apply the updates recorded during the initialization of the query in order to bring it back to the version which was used for initial computation. It
 * also ensures that the query does not miss any update. This class supports recording child listeners.
 *
 */
public abstract class AFastForwardingRegistrationAwareListener<R, U extends IVersionedContinuousQueryUpdate<R>> extends ARecordingRegistrationAwareListener<R, U> {
	/**
	 * Time in millisecond during which the listener is waiting for the last update to be registered by potential children listener.
	 */
	protected static final long UPDATE_WAIT_TIMEOUT = 100;

	/**
	 * Constructor.
	 *
	 * @param registrationState
	 *            Registration state
	 */
	public AFastForwardingRegistrationAwareListener(final AtomicReference<RegistrationState> registrationState) {
		super(registrationState);
	}

	/**
	 * Replays the updates recorded during the initialization whose epoch id is larger than the given one.
	 *
	 * @param startEpoch
	 *            Epoch id of the initial computation
	 */
	public void replayInitializationUpdates(final long startEpoch) {
		final AtomicReference<RegistrationState> stateRef = this.registrationState;
		// REPLAY is set under the monitor shouldIgnoreEvent uses, so a concurrent update is
		// recorded either before or during replay.
		synchronized (stateRef) {
			// Get the current registration state
			RegistrationState state = stateRef.get();
			// REGISTERED, STOPPED or RESTART means there is nothing to replay, and the state is
			// left untouched.
			if (!isInitializing(state)) {
				return;
			}
			// From now on, recorded updates are replayed.
			stateRef.set(RegistrationState.REPLAY);
		}

		/**
		 * Start replaying updates catch up
		 */
		updateLoop:
		while (true) {
			if (this.initializationUpdates != null) {
				// Start replaying updates caught up.
				Map.Entry<Long, U> updateEntry;

				// The map is drained without the lock, in ascending event id order. The state is
				// rechecked per update, so a stop or restart ends the drain.
				while (stateRef.get() == RegistrationState.REPLAY && (updateEntry = this.initializationUpdates.pollFirstEntry()) != null) {
					final U update = updateEntry.getValue();

					// Update should be applied only if its initial version has an epoch id larger than the one of the query.
					if (update.getVersion().getEpochId() > startEpoch) {
						beforeUpdateReplay(updateEntry.getKey(), update);
						onViewUpdated(update);
					} else {
						// Discarding update.
						onDiscardedUpdate(updateEntry.getKey(), update);
					}
				}
			}

			// Updates may have been recorded during the drain, so REGISTERED is set only when none
			// remain under the lock.
			synchronized (stateRef) {
				final RegistrationState state = stateRef.get();
				if (state == RegistrationState.REPLAY) {
					if (hasUpdatesToReplay()) {
						// Game not finished, play again
						continue;
					} else if (hasChildUpdatesToReplay()) {
						// wait releases the monitor. It wakes on the notifyAll sent when an update
						// is recorded during REPLAY, or after UPDATE_WAIT_TIMEOUT ms, and then
						// rechecks.
						try {
							// Wait for the updates that the children would have to replay.
							stateRef.wait(UPDATE_WAIT_TIMEOUT);
						} catch (final InterruptedException e) {
							Thread.currentThread().interrupt();
							throw new QuartetRuntimeException(e);
						}
						continue;
					}

					// Before any new update is put into the cache set the parent to registered
					stateRef.set(RegistrationState.REGISTERED);

					// Clear initialization objects
					this.initializationUpdates = null;
					return;
				} else {
					// The replay was interrupted by a change of the registration state.
					break updateLoop;
				}
			}
		}
	}

	/**
	 *
	 * @return true if the continuous queries which span on several children needs to replay particular update
	 */
	protected boolean hasChildUpdatesToReplay() {
		// With no children, the replay never waits.
		return false;
	}

	/**
	 * Method called when update discarding because its epoch id is not large enough.
	 *
	 * @param position
	 *            Position of the update
	 * @param abandoned
	 *            Update
	 */
	protected abstract void onDiscardedUpdate(long position, U abandoned);

	/**
	 * Callback used to do something before an update replay (such as adding new child for continuous query spanning children).
	 *
	 * @param position
	 *            Position of the newly added update
	 * @param newlyAdded
	 *            Newly added update
	 */
	protected abstract void beforeUpdateReplay(long position, U newlyAdded);
}
