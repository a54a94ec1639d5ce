package com.syvirel.biz.pivot.query.registration.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.query.registration.INonBlockingRegistration;
import com.syvirel.fwk.QuartetException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base implementation for non-blocking registration of {@link IContinuousQuery}. The base implementation automatically cancel the query if {@link #cancel()} is called.
 */
public abstract class ANonBlockingRegistration implements INonBlockingRegistration {

	/**
	 * Flag to know if the registration is canceled or not. By default false.
	 */
	protected final AtomicBoolean cancelled = new AtomicBoolean(false);

	/**
	 * This only sets the flag. A doInit, doRegister, doValidateDependencies or
	 * doCompleteRegistration already running is not stopped.
	 */
	public void cancel() {
		this.cancelled.set(true);
	}

	@Override
	public void init(final IActivePivotVersion latest) throws QuartetException {
		// Each step checks the flag separately, so cancelling between steps skips all remaining
		// ones.
		if (!this.cancelled.get()) {
			doInit(latest);
		}
	}

	/**
	 * Performs the non-blocking registration initialization.
	 *
	 * @param latest
	 *            The latest initialized version
	 * @throws QuartetException
	 *             Any error
	 * @see #init(IActivePivotVersion)
	 */
	protected abstract void doInit(IActivePivotVersion latest) throws QuartetException;

	@Override
	public void register(final IMultiVersionActivePivot mvPivot, final IActivePivotContext context) throws QuartetException {
		if (!this.cancelled.get()) {
			doRegister(mvPivot, context);
		}
	}

	/**
	 * Performs the real registration to the ActivePivot.
	 *
	 * @param mvPivot
	 *            ActivePivot
	 * @param context
	 *            Context
	 * @throws QuartetException
	 *             Any error
	 * @see #register(IMultiVersionActivePivot, IActivePivotContext)
	 */
	protected abstract void doRegister(IMultiVersionActivePivot mvPivot, IActivePivotContext context) throws QuartetException;

	@Override
	public IActivePivotVersion validateDependencies(final IMultiVersionActivePivot mvPivot) throws QuartetException {
		// A cancelled registration returns the head version, so that completeRegistration ends it.
		if (!this.cancelled.get()) {
			return doValidateDependencies(mvPivot);
		} else {
			// Arbitrary choice to cancel the registration (the user can simply ignore it)
			return mvPivot.getHead();
		}
	}

	/**
	 * Performs the real validation of the dependencies.
	 *
	 * @param mvPivot
	 *            ActivePivot
	 * @return The {@link IActivePivotVersion version} on which the initial computation should be made
	 * @throws QuartetException
	 *             Any error
	 * @see #validateDependencies(IMultiVersionActivePivot)
	 */
	protected abstract IActivePivotVersion doValidateDependencies(final IMultiVersionActivePivot mvPivot) throws QuartetException;

	@Override
	public boolean completeRegistration(IActivePivotVersion validatedVersion) throws QuartetException {
		// A cancelled registration reports true, the same value as a completed one.
		if (!this.cancelled.get()) {
			return doCompleteRegistration(validatedVersion);
		} else {
			// Arbitrary choice to cancel the registration
			return true;
		}
	}

	/**
	 * Performs the registration completion with the validated version.
	 *
	 * @param validatedVersion
	 *            Validated version
	 * @return True if the registration should be completed, otherwise false
	 * @throws QuartetException
	 *             Any error
	 * @see #completeRegistration(IActivePivotVersion)
	 */
	protected abstract boolean doCompleteRegistration(final IActivePivotVersion validatedVersion) throws QuartetException;
}
