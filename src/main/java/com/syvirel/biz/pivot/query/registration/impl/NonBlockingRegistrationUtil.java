package com.syvirel.biz.pivot.query.registration.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableRecursiveAction;
import com.syvirel.biz.pivot.query.registration.INonBlockingRegistration;
import com.syvirel.fwk.QuartetException;

/**
 * Contains a registration utility that supports {@link INonBlockingRegistration}.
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
public class NonBlockingRegistrationUtil {

	/**
	 * Use this registration utility to attempt to register the user-defined code into the input pivot. Depending on the value of
	 * {@code syncAttempts}, registration could be attempted synchronously as well.
	 *
	 * @param mvPivot target {@link IMultiVersionActivePivot active pivot}
	 * @param registration {@link INonBlockingRegistration user-defined code (if any)} to register into the input pivot
	 * @param syncAttempts number of synchronous registration attempts which should be tried before asynchronous retries, if ever required (otherwise set to 0). Set it to a negative value to retry forever.
	 * @param asyncAttempts number of asynchronous registration attempts to try after all {@code syncAttempts} times synchronous registration
	 * 			have been performed. Set to 0 to avoid asynchronous registration retries. Set it to a negative value to retry forever.
	 * @return {@code true} if the registration has been successfully completed after {@code syncAttempts}
	 * @throws QuartetException
	 */
	public static boolean register(IMultiVersionActivePivot mvPivot, INonBlockingRegistration registration, int syncAttempts, int asyncAttempts) throws QuartetException {
		// At least one attempt overall, or an unbounded side: for example 0 sync and 0 async is
		// rejected when assertions are on, while -1 sync with 0 async is accepted.
		assert (syncAttempts + asyncAttempts) > 0 || syncAttempts < 0 || asyncAttempts < 0;

		// willRetry is true only when asynchronous retries will follow. A synchronous run that
		// ends in RETRY then leaves onStop to the background task.
		RegistrationTask task = new RegistrationTask(registration, mvPivot, syncAttempts, asyncAttempts != 0);

		//If performing synchronous registration attempts
		if (syncAttempts != 0) {

			//Perform attempts and return result
			try {
				// Runs up to syncAttempts attempts on the calling thread. A negative count loops
				// until success or an exception.
				RegistrationResult result = task.performRegistration();
				//Immediate registration success
				if (result == RegistrationResult.SUCCESS) {
					return true;
				}
				//Immediate registration failure
				else if (result != RegistrationResult.RETRY) {
					// performRegistration only returns SUCCESS, FAIL or RETRY, so this is FAIL,
					// and onStop has already been invoked.
					return false;
				}
			} catch (RuntimeException e) {
				// QuartetException propagates unchanged; only unchecked exceptions are wrapped.
				throw new QuartetException(e);
			}
		}

		//If performing asynchronous retries
		if (asyncAttempts != 0) {
			//Finish to prepare the task
			task.willRetry = false;
			// The same task object is reused, so shouldInit and pivotVersion carry over from the
			// synchronous attempts. A completed init is not repeated. Clearing willRetry makes the
			// last background attempt invoke onStop.
			task.attempts = asyncAttempts;
			//Submit the task
			QFSPools.commonPool().submit(task);
		}
		// false also covers a pending background retry; its outcome is never reported to this
		// caller.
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
	protected static class RegistrationTask extends ContextualCancellableRecursiveAction {

		private static final long serialVersionUID = 541L;

		/** The target {@link INonBlockingRegistration registration} to perform */
		protected final INonBlockingRegistration registration;

		/** {@code true} if the registration must be (re)initialized before the next register step */
		protected boolean shouldInit = true;

		/** Last pivot version used by the registration process */
		protected IActivePivotVersion pivotVersion;

		/** Contextualized {@link IMultiVersionActivePivot active pivot} against which the task will register the target {@link INonBlockingRegistration registration} */
		protected final IMultiVersionActivePivot mvPivot;

		/** Number of attempts before the registration should be aborted */
		protected int attempts;

		/** {@code true} if this registration will repeat if it promptly won't succeed, {@code false} otherwise. */
		protected boolean willRetry;

		/**
		 * Create a RegistrationTask
		 * 
		 * @param registration user-defined code to run before (i.e. init), during (register) and after (validate) the
		 *            registration task
		 * @param pivot target pivot
		 * @param attempts number of registration attempts before the registration is considered as failed.
		 */
		public RegistrationTask(final INonBlockingRegistration registration, final IMultiVersionActivePivot pivot, final int attempts, final boolean willRetry) {
			// The task runs under the pivot's context.
			super(pivot.getContext());
			this.registration = registration;
			this.mvPivot = pivot;
			this.attempts = attempts;
			this.willRetry = willRetry;
		}

		/**
		 * Each attempt does register then validateDependencies, and runs init only when shouldInit
		 * is set. A null version from validateDependencies costs an attempt without
		 * re-initializing. A false completeRegistration forces init on the next attempt. Negative
		 * attempts loop until success.
		 */
		public RegistrationResult performRegistration() throws QuartetException {
			for (int i = 0; attempts < 0 || i < attempts; i++) {

				if (shouldInit) {
					//get the wallclock pivot latest version
					pivotVersion = mvPivot.getHead();
					//initialize the registration against the fetched version
					registration.init(pivotVersion);
					//Remember this step is followed by register step
					shouldInit = false;
				}

				//get the wallclock pivot latest version
				pivotVersion = mvPivot.getHead();
				//register the query process against this version
				registration.register(mvPivot, mvPivot.getContext());

				//Get the wallclock pivot latest version
				pivotVersion = mvPivot.getHead();
				//validate the registration against this version
				pivotVersion = registration.validateDependencies(mvPivot);
				// null means the dependencies did not validate; the loop moves to the next
				// attempt.
				if (pivotVersion != null) {
					if (registration.completeRegistration(pivotVersion)) {
						return RegistrationResult.SUCCESS;
					} else {
						//If we are in for initialization try again
						shouldInit = true;
					}
				}
			}

			// onStop is called only when no further retry will run, so it fires once per
			// registration.
			if (!willRetry) {
				// In this case onStop will not be invoked again, I make sure to invoke it now
				registration.onStop();
				return RegistrationResult.FAIL;
			} else {
				return RegistrationResult.RETRY;
			}
		}

		@Override
		protected void compute() {
			try {
				// The returned result is dropped. In the background, failure shows only through
				// onStop or onAsyncException.
				performRegistration();
			} catch (Exception e) {
				// Reports the epoch of the last head version fetched by this task.
				registration.onAsyncException(pivotVersion.getEpoch(), e);
				//Complete the task abnormally
				completeExceptionally(e);
			}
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
	public interface IExceptionHander {

		/**
		 * Defines code which handle exceptions occurring while registrating a not required registration.
		 *
		 * @param epoch {@link IEpoch Epoch} at which the exception occurred (i.e. where to call {@link INonBlockingRegistration#init(IActivePivotVersion)} and
		 *            {@link INonBlockingRegistration#register(IMultiVersionActivePivot, IActivePivotContext)}; if {@code null}, unknown
		 * @param registrationException Exception which occurred while registrating
		 */
		public void handle(IEpoch epoch, Exception registrationException);
	}
}
