package com.syvirel.biz.pivot.query.registration.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.query.registration.ICancellableRegistration;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IContinuouslyQueryable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base cancellable registration class that manages an acknowledge describing the current state of the registration.
 * <p/>
 * In this way, multi-threaded registration of continuous queries are easier to manage.
 * <p/>
 */
public abstract class ACancellableRegistration implements ICancellableRegistration {

	/**
	 * Registration state.
	 */
	public enum RegistrationState {
		/**
		 * Registration has not completed its initialization and is not registered yet.
		 */
		INITIALIZING,
		/**
		 * Registration is registered to the initialization listener and is no longer partially registered.
		 */
		REGISTERED, /**
		 * Registration is deregistered from the initialization listener and will not be interested in the continuous queries' changes anymore.
		 */
		STOPPED,
		/**
		 * Registration is still not registered and the initialization listener caught up an event.
		 */
		MISSED_EVENT,
		/**
		 * Registration is replaying the updates recorded during its initialization.
		 */
		REPLAY,
		/**
		 * Registration should be restarted (typically because of an invalid query).
		 */
		RESTART
	}

	/**
	 * Flag to know if the registration is canceled or not. By default false.
	 */
	protected final AtomicBoolean cancelled = new AtomicBoolean(false);

	/** Epoch at which the initial computation of the continuous query was done */
	protected IEpoch epoch;

	/**
	 * Getter.
	 *
	 * @return the {@link IEpoch} on which the continuous query was computed based on the initially queried version
	 */
	public IEpoch getEpoch() {
		return this.epoch;
	}

	@Override
	public void cancel() {
		// This only gates later calls. A doInit, doRegister or doValidate already running is not
		// stopped.
		this.cancelled.set(true);
	}

	@Override
	public void init(IActivePivotVersion latest) throws QuartetException {
		// The epoch is recorded even when cancelled, because validate throws while it is null.
		this.epoch = latest.getEpoch();

		if (!this.cancelled.get()) {
			doInit(latest);
		}
	}

	/**
	 * Performs the real registration initialization.
	 * <p/>
	 * This method will be called at most once.
	 *
	 * @param latest
	 *            The latest initialized version
	 * @throws QuartetException
	 *             Any error
	 * @see #init(IActivePivotVersion)
	 */
	protected abstract void doInit(IActivePivotVersion latest) throws QuartetException;

	@Override
	public boolean onTooSlowInit() {
		// doOnTooSlowInit still runs when cancelled, but the result is then always false.
		return doOnTooSlowInit() && !this.cancelled.get();
	}

	/**
	 * Performs the real handling of too slow initialization:
	 * <p/>
	 * Cancellable means the registration should not proceed at all and that {@link #doRegister(IContinuouslyQueryable, IActivePivotContext)} and {@link #doValidate(IActivePivotVersion)} should not be
	 * called.
	 *
	 * @return See {@link #onTooSlowInit()}
	 * @see #onTooSlowInit()
	 */
	protected abstract boolean doOnTooSlowInit();

	@Override
	public void register(final IContinuouslyQueryable queryable, final IActivePivotContext context) throws QuartetException {
		if (!this.cancelled.get()) {
			doRegister(queryable, context);
		}
	}

	/**
	 * Performs the real registration to the continuously queryable.
	 * <p/>
	 * This method will be called at most once.
	 *
	 * @param queryable
	 *            Continuously queryable
	 * @param context
	 *            Activepivot context
	 * @throws QuartetException
	 *             Any error
	 * @see #register(IContinuouslyQueryable, IActivePivotContext)
	 */
	protected abstract void doRegister(IContinuouslyQueryable queryable, IActivePivotContext context) throws QuartetException;

	@Override
	public boolean unwind() throws QuartetException {
		// doUnwind still runs when cancelled, but the result is then always false.
		return this.doUnwind() && !this.cancelled.get();
	}

	/**
	 * Performs the real unwinding of initialization:
	 * <p/>
	 * Cancellable means the registration should not proceed at all and that {@link #doRegister(IContinuouslyQueryable, IActivePivotContext)} and {@link #doValidate(IActivePivotVersion)} should not be
	 * called.
	 *
	 * @return See {@link #unwind()}
	 * @throws QuartetException
	 *             Any error
	 * @see #unwind()
	 */
	protected abstract boolean doUnwind() throws QuartetException;

	@Override
	public boolean validate(final IActivePivotVersion latestVersion) {
		// init must have run before validate.
		if (null == this.epoch) {
			throw new IllegalStateException("epoch is null");
		}

		if (!this.cancelled.get()) {
			return doValidate(latestVersion);
		}

		// When cancelled, unwind's result is ignored and its checked exception is wrapped, because
		// validate declares none.
		try {
			this.unwind();
		} catch (QuartetException e) {
			throw new QuartetRuntimeException(e);
		}

		// Target the fact the query has been cancelled in order to make the registration operator from the ActivePivot use this instance to unwind the initialization.
		return true;
	}

	/**
	 * Performs the real validation:
	 * The query's result may have changed concurrently while the query was being executed. As the {@link IActivePivotVersion} used is not exposed, the validation must be done either here or in the
	 * query listener.
	 * <p/>
	 * Notice that there is no guaranty about which version is passed in parameter: it will either be the previous, the current version or the next to come.
	 *
	 * @param latestVersion
	 *            The latest version
	 * @return True if the query must be validated, otherwise false
	 * @see #validate(IActivePivotVersion)
	 */
	protected abstract boolean doValidate(IActivePivotVersion latestVersion);

	/**
	 * Helper method handling the ignore behavior based on the current registration state.
	 *
	 * @return True if the event should be ignored, otherwise false
	 */
	public static boolean shouldIgnoreEvent(final AtomicReference<RegistrationState> registrationState) {
		// The compareAndSet turns the first event seen while INITIALIZING into MISSED_EVENT and
		// ignores it. Later events are ignored in MISSED_EVENT and STOPPED. REGISTERED, REPLAY and
		// RESTART let them through.
		return registrationState.compareAndSet(RegistrationState.INITIALIZING, RegistrationState.MISSED_EVENT)
				|| registrationState.get() == RegistrationState.MISSED_EVENT
				|| registrationState.get() == RegistrationState.STOPPED;
	}
}
