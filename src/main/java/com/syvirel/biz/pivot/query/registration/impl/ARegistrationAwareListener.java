package com.syvirel.biz.pivot.query.registration.impl;

import com.syvirel.biz.pivot.query.registration.impl.ACancellableRegistration.RegistrationState;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Continuous queries listener that manages a reference to the registration's registration state (thus are aware of the registration initialization process).
 * <p/>
 * Therefore, it knows if an specific general case is not necessary (such the last record of a composed listener waiting for the registration is completely initialized so that it does not need to wait
 * anymore).
 *
 */
public abstract class ARegistrationAwareListener<R, U extends IContinuousQueryUpdate<R>> implements IContinuousQueryListener<R, U> {
	/**
	 * Current registration state reference.
	 */
	protected final AtomicReference<RegistrationState> registrationState;

	/**
	 * Constructor.
	 *
	 * @param registrationState
	 *            Registration state
	 */
	public ARegistrationAwareListener(final AtomicReference<RegistrationState> registrationState) {
		// Subclasses synchronize on this reference, so the registration and all its listeners must
		// share the same instance.
		this.registrationState = registrationState;
	}

	/**
	 *
	 * @return the current state to know if the listener was added successfully to the query registration
	 */
	public AtomicReference<RegistrationState> getRegistrationState() {
		return this.registrationState;
	}

	/**
	 * No specific behavior at registration here.
	 */
	@Override
	public void registration(final IContinuousQuery<? extends R, ? extends U> continuousQuery) {
	}

	/**
	 * Callback that checks for the ignore behavior to apply in case the event is either related to an initialization or a deregistration.
	 * <p/>
	 * If the update is not ignored, then the actual update consumer callback {@link #onViewUpdated(IContinuousQueryUpdate)} will be called, otherwise not.
	 *
	 * @param untypedUpdate
	 *            Update
	 */
	@Override
	public void viewUpdated(final U untypedUpdate) {
		// Ignored updates never reach onViewUpdated, though a subclass may have recorded them.
		if (shouldIgnoreEvent(untypedUpdate)) {
			return;
		}

		onViewUpdated(untypedUpdate);
	}

	/**
	 * Helper method handling the ignore behavior based on the current state of registration.
	 *
	 * @param untypedUpdate
	 *            Update
	 * @return True if the event should be ignored, otherwise false
	 */
	protected boolean shouldIgnoreEvent(U untypedUpdate) {
		// Nothing is recorded by default, so updates arriving during initialization are dropped.
		return ACancellableRegistration.shouldIgnoreEvent(this.registrationState);
	}

	/**
	 * Actual event consumption when the query has been registered to the continuous
	 *
	 * @param untypedUpdate
	 *            Update
	 */
	protected abstract void onViewUpdated(final U untypedUpdate);

	/**
	 * No specific behavior at deregistration here.
	 */
	@Override
	public void deregistration(final IContinuousQuery<? extends R, ? extends U> continuousQuery) {
	}
}
