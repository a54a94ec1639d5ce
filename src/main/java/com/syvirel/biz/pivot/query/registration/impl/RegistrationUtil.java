package com.syvirel.biz.pivot.query.registration.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableForkJoinTask;
import com.syvirel.biz.pivot.query.registration.IRegistration;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.query.IContinuouslyQueryable;

/**
 * Contains a registration utility that support {@link IRegistration}
 *
 * <p>
 * <table>
 * <tr>
 * <td width="75"><em><b>Project</b></em></td>
 * <td>ActivePivot Core</td>
 * </tr>
 * </table>
 *
 */
public class RegistrationUtil {

	/**
	 * Use this registration utility to register your code into target pivot. The registration will be synchronously
	 * performed.
	 *
	 * @param mv target pivot
	 * @param registration user-defined code to run before (i.e. init), during (register) and after (validate) the
	 *            registration task
	 * @param syncAttemps number of attempt before the registration is considered as failed. Set to a negative value to
	 *            try forever.
	 * @return true if the registration is complete after {@code syncAttemps}.
	 * @throws QuartetException
	 */
	public static boolean syncRegistrer(IMultiVersionActivePivot mv, IRegistration registration, int syncAttemps)
			throws QuartetException {
		// No callback and no background retry: every attempt runs on the caller thread and
		// failures are thrown.
		return register(mv, registration, syncAttemps, false, null);
	}

	/**
	 * Use this registration utility to register your code into target pivot. The registration will be asynchronously
	 * performed:
	 * <ol>
	 * <li>the registration will execute once synchronously</li>
	 * <li>if still not successful a cancellable task will be created and
	 * submitted to {@code QFSPools#commonPool()}</li>
	 * <li>return {@code true} if the registration succeeds before the second execution
	 * </ol>
	 * 
	 * If an exception occurs during the background retries, it's only rethrow by the {@link ForkJoinTask task}.
	 *
	 * @param mv target pivot
	 * @param registration user-defined code to run before (i.e. init), during (register) and after (validate) the
	 *            registration task
	 * @param asyncAttemps number of attempt before the registration is considered as failed.
	 * @return true if the registration is complete after 1 synchronous try
	 * @throws QuartetException
	 */
	public static boolean asyncRegistrer(IMultiVersionActivePivot mv, IRegistration registration, int asyncAttemps)
			throws QuartetException {
		return asyncRegistrer(mv, registration, asyncAttemps, null);
	}

	/**
	 * Use this registration utility to register your code into target pivot. The registration will be asynchronously
	 * performed:
	 * <ol>
	 * <li>the registration will execute once synchronously</li>
	 * <li>if still not successful a cancellable task will be created and
	 * submitted to {@code QFSPools#commonPool()}</li>
	 * <li>return {@code true} if the registration succeeds before the second execution
	 * </ol>
	 * 
	 * If an exception occurs during the background retries, it's only rethrow by the {@link ForkJoinTask task}.
	 *
	 * @param mv target pivot
	 * @param registration user-defined code to run before (i.e. init), during (register) and after (validate) the
	 *            registration task
	 * @param asyncAttemps number of attempt before the registration is considered as failed.
	 * @param onAyncErrorCallback Optional callback warned when an exception occurs while registering for background
	 * 			(i.e. late) retry; exception occurring while registration synchronously execution are rethrown (may be {@code null})
	 * @return true if the registration is complete after 1 synchronous try
	 * @throws QuartetException
	 */
	public static boolean asyncRegistrer(final IMultiVersionActivePivot mv, final IRegistration registration, final int asyncAttemps, final IExceptionHander onAyncErrorCallback)
			throws QuartetException {
		return register(mv, registration, asyncAttemps, true, onAyncErrorCallback);
	}

	/**
	 * @see #asyncRegistrer(IMultiVersionActivePivot, IRegistration, int)
	 * @see #syncRegistrer(IMultiVersionActivePivot, IRegistration, int)
	 */
	protected static boolean register(IMultiVersionActivePivot mv, IRegistration registration, int maxAttemps,
			boolean asyncRetry, IExceptionHander onAyncErrorCallback) throws QuartetException {
		// The first single attempt wraps the registration so the task's finally block cannot call
		// onStop. The caller decides below whether to stop or retry.
		RegistrationTask task = new RegistrationTask(new SkipStopRegistration(registration), mv, 1);
		RegistrationResult result;
		try {
			// Runs on the calling thread. An exception inside the task completes it exceptionally
			// and surfaces from invoke.
			result = task.invoke();
		} catch (RuntimeException e) {
			throw new QuartetException(e);
		}
		if (RegistrationResult.SUCCESS == result) {
			return true;
		} else if (maxAttemps != 0 && RegistrationResult.RETRY == result) {
			// The unwrapped registration is used here, so this task's finally block calls onStop
			// once the retries end without success. The error callback applies only in background
			// mode.
			task = new RegistrationTask(registration, mv, maxAttemps, asyncRetry ? onAyncErrorCallback : null);
			try {
				if (asyncRetry) {
					// Returns false at once; the background outcome is not reported to this
					// caller.
					QFSPools.commonPool().submit(task);
				} else {
					// Total tries are 1 plus maxAttemps. For example syncRegistrer(mv, r, 3) tries
					// up to 4 times, and a negative count retries until success.
					return RegistrationResult.SUCCESS == task.invoke();
				}
			} catch (RuntimeException e) {
				throw new QuartetException(e);
			}
		} else {
			// The wrapper suppressed onStop in the first try, so it is called here exactly once.
			registration.onStop();
		}
		return false;
	}

	/**
	 * Used to indicate the success/failure of the registration tasks.
	 *
	 * <p>
	 * <table>
	 * <tr>
	 * <td width="75"><em><b>Project</b></em></td>
	 * <td>ActivePivot Core</td>
	 * </tr>
	 * </table>
	 *
	 */
	protected static enum RegistrationResult {
		SUCCESS, EXCEPTION, FAIL, RETRY
	}

	/**
	 * A {@link ForkJoinTask} implementing the registration process.
	 *
	 * <p>
	 * <table>
	 * <tr>
	 * <td width="75"><em><b>Project</b></em></td>
	 * <td>ActivePivot Core</td>
	 * </tr>
	 * </table>
	 *
	 */
	protected static class RegistrationTask extends ContextualCancellableForkJoinTask<RegistrationResult> {

		private static final long serialVersionUID = 1L;

		/** The target {@link IRegistration registration} to perform */
		protected final IRegistration registration;

		/** The target {@link IMultiVersionActivePivot active pivot} against which the task will register the {@link #registration} */
		protected final IMultiVersionActivePivot mv;

		/** Number of attempts before the registration should be aborted */
		protected final int attempts;

		/**
		 * When null, exceptions are reported only through the task's exceptional completion.
		 */
		protected final IExceptionHander onErrorCallBack;

		/** The final result (should be set by the task if not cancelled) */
		protected RegistrationResult result;

		/**
		 * Create a RegistrationTask
		 * 
		 * @param registration user-defined code to run before (i.e. init), during (register) and after (validate) the
		 *            registration task
		 * @param pivot target pivot
		 * @param attempts number of registration attempts before the registration is considered as failed.
		 */
		public RegistrationTask(final IRegistration registration, final IMultiVersionActivePivot pivot,
				final int attempts) {
			this(registration, pivot, attempts, null);
		}

		/**
		 * Create a RegistrationTask
		 * 
		 * @param registration user-defined code to run before (i.e. init), during (register) and after (validate) the
		 *            registration task
		 * @param pivot target pivot
		 * @param attempts number of registration attempts before the registration is considered as failed.
		 * @param onErrorCallBack optional callback notified when an exception occurs (may be {@code null})
		 */
		public RegistrationTask(final IRegistration registration, final IMultiVersionActivePivot pivot,
				final int attempts, final IExceptionHander onErrorCallBack) {
			super(pivot.getContext());
			this.registration = registration;
			this.mv = pivot;
			this.attempts = attempts;
			this.onErrorCallBack = onErrorCallBack;
		}

		/**
		 * Actually perform the registration
		 */
		protected boolean executeTask() {
			// With attempts 0 the loop never runs and the result is FAIL.
			boolean _continue = false;
			// The epoch passed to the callback if init fails before the first head is read.
			IEpoch epoch = Epoch.INITIAL_EPOCH;
			try {
				// Do we need to attempts registration?
				for (int loop = 0; attempts < 0 || loop < attempts; loop++) {
					IActivePivotVersion start = mv.getHead();
					epoch = start.getEpoch();
					registration.init(start);
					// Update result:
					IActivePivotVersion afterInit = mv.getHead();
					// A new epoch during init means init saw a stale version, so register is
					// skipped. onTooSlowInit decides whether another attempt follows.
					if (afterInit.getEpochId() != start.getEpochId()) {
						// Failure: init took to much time, add time for another try (if any).
						_continue = registration.onTooSlowInit();
					} else {
						// Time is sufficient, register:
						registration.register(mv, mv.getContext());

						// Validate registration:
						boolean registered = false;
						try {
							// Validation uses the newest head, which may be later than the version
							// init saw.
							registered = registration.validate(mv.getHead());
						} catch (RuntimeException e) {
							// The registration is undone before the exception reaches the outer
							// handler.
							registration.unwind();
							throw e;
						}
						if (registered) {
							// Success ! Stop now
							setRawResult(RegistrationResult.SUCCESS);
							return true;
						} else {
							// The return of unwind decides whether another attempt is made.
							_continue = registration.unwind();
							// Failure: registration failed, add time for another try (if any).
						}
					}
					// The registration can end the loop before the attempts run out. A negative
					// count then still terminates.
					if (!_continue) {
						// No time left, stop.
						break;
					}
				}
				// RETRY means the attempts ran out while the registration still wanted to
				// continue; FAIL means it gave up.
				setRawResult(_continue ? RegistrationResult.RETRY : RegistrationResult.FAIL);
				return true;
			} catch (QuartetException | RuntimeException e) {
				// Failure: exception occurred, abort.
				setRawResult(RegistrationResult.EXCEPTION);
				// Complete the task abnormally so that join() and get() report the exception
				completeExceptionally(e);
				// The callback runs after the task is already completed exceptionally.
				if (null != onErrorCallBack) {
					onErrorCallBack.handle(epoch, e);
				}
				return false;
			} finally {
				// Reads the field set through setRawResult; FAIL and RETRY both reach onStop.
				if (RegistrationResult.SUCCESS != result && RegistrationResult.EXCEPTION != result) {
					// onStop is skipped when the registration succeeded, and when an exception was thrown
					// (because in this case the status of the registration is unknown).
					registration.onStop();
				}
			}
		}

		@Override
		public RegistrationResult getRawResult() {
			// invoke returns this field, so executeTask must set it before returning true.
			return result;
		}

		@Override
		protected void setRawResult(final RegistrationResult value) {
			this.result = value;
		}
	}

	/**
	 * Used to workaround the issue when we invoke a registration twice and the first attempt is not successful. Using
	 * this wrapper, I'm able to control the moment where onStop is invoked.
	 *
	 * <p>
	 * <table>
	 * <tr>
	 * <td width="75"><em><b>Project</b></em></td>
	 * <td>ActivePivot Core</td>
	 * </tr>
	 * </table>
	 *
	 */
	protected static class SkipStopRegistration extends ADelegateCancellableRegistration {

		public SkipStopRegistration(IRegistration delegate) {
			super(delegate);
		}

		@Override
		public void onStop() {
			// nothing to do : stop will be handled by the caller
		}
	}

	/**
	 * Implements {@link IRegistration} by forwarding every call to a delegate registration.
	 *
	 * <p>
	 * <table>
	 * <tr>
	 * <td width="75"><em><b>Project</b></em></td>
	 * <td>ActivePivot Core</td>
	 * </tr>
	 * </table>
	 *
	 */
	protected static abstract class ADelegateCancellableRegistration implements IRegistration {

		/** Delegate */
		protected final IRegistration delegate;

		/**
		 * @param delegate the registration every call is forwarded to
		 */
		public ADelegateCancellableRegistration(final IRegistration delegate) {
			this.delegate = delegate;
		}

		@Override
		public void init(IActivePivotVersion startVersion) throws QuartetException {
			delegate.init(startVersion);
		}

		@Override
		public IEpoch getEpoch() {
			return delegate.getEpoch();
		}

		@Override
		public boolean onTooSlowInit() {
			return delegate.onTooSlowInit();
		}

		@Override
		public void onStop() {
			delegate.onStop();
		}

		@Override
		public void register(IContinuouslyQueryable queryable, IActivePivotContext context) throws QuartetException {
			delegate.register(queryable, context);
		}

		@Override
		public boolean validate(IActivePivotVersion latestVersion) {
			return delegate.validate(latestVersion);
		}

		@Override
		public boolean unwind() throws QuartetException {
			return delegate.unwind();
		}
	}

	/**
	 * Defines a method to handle exception which may occur while registering a task which normally run in background
	 *
	 * <p>
	 * <table>
	 * <tr>
	 * <td width="75"><em><b>Project</b></em></td>
	 * <td>ActivePivot Core</td>
	 * </tr>
	 * </table>
	 *
	 */
	public static interface IExceptionHander {

		/**
		 * Defines code which handle exception occurring while registrating a not required registration (or a background registration).
		 *
		 * @param epoch {@link IEpoch Epoch} at which the exception occurred (i.e. where to call {@link IRegistration#init(IActivePivotVersion)} and
		 *            {@link IRegistration#register(IContinuouslyQueryable, IActivePivotContext)}; if {@code null}, unknown
		 * @param registrationException Exception which occurred while registrating
		 */
		public void handle(IEpoch epoch, Exception registrationException);
	}

}
