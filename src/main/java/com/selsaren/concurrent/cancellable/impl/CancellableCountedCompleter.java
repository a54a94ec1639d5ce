package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link CountedCompleter} that can be cancelled through an {@link IInterruptor} shared with
 * the tasks of the same computation.
 * <p>
 * {@link #compute()} is split into steps that subclasses override:
 * <ol>
 * <li>{@link #computeSafely()} does the work. If the interruptor was interrupted before the task
 * starts, {@link #onCancelledComputation(Throwable)} is called instead and the cancellation is
 * handed to the next step.</li>
 * <li>{@link #afterCompute(Throwable)} is always called, with what the previous step threw (or
 * null). By default it completes the task exceptionally on a failure and calls
 * {@link #tryComplete()} otherwise.</li>
 * </ol>
 * Completion is handled by {@link #onRegularCompletion(CountedCompleter)} (skipped when the task
 * already completed exceptionally) and {@link #onExceptionalCompletion(Throwable, CountedCompleter)}.
 * {@link #cancel(Throwable)} interrupts the interruptor, so that every task of the computation
 * stops at its next check, and fails the task.
 *
 * @param <T> the result type
 */
public abstract class CancellableCountedCompleter<T> extends CountedCompleter<T> implements ICancellableTask {

	private static final long serialVersionUID = 1L;

	/** The interruptor polled by this task, shared with the tasks of the same computation */
	protected final IInterruptor interruptor;

	/**
	 * Root task using the given interruptor.
	 *
	 * @param interruptor the interruptor
	 */
	public CancellableCountedCompleter(IInterruptor interruptor) {
		super(null);
		// A null interruptor takes the current thread's. Outside any cancellable task, that is a
		// new one shared with nothing.
		this.interruptor = interruptor != null ? interruptor : CancellationUtils.getCurrentInterruptor();
	}

	/**
	 * Task completing into the given completer. It shares the completer's interruptor when the
	 * completer is cancellable, the interruptor of the current thread otherwise.
	 *
	 * @param completer the completer, null for a root task
	 */
	public CancellableCountedCompleter(CountedCompleter<?> completer) {
		super(completer);
		// A cancellable completer passes its interruptor down, so cancelling either task stops
		// both.
		this.interruptor = CancellationUtils.getInterruptor(completer);
	}

	@Override
	public IInterruptor getInterruptor() {
		return interruptor;
	}

	/**
	 * Throws a {@link CancellationException} if this task's computation was cancelled.
	 */
	public void checkInterruption() {
		interruptor.checkInterruption();
	}

	@Override
	public void compute() {
		// Set before the work so that tasks created inside share this interruptor. It is restored
		// in finally because pool threads run tasks nested and one after another.
		final ICancellableTask previous = pushExecutionContext();
		try {
			Throwable failure = null;
			// Every Throwable, Errors included, is caught so that afterExec always runs and can
			// complete the task with it.
			try {
				execSafely();
			} catch (Throwable t) {
				failure = t;
			}
			// This call is outside the inner try: what afterExec throws leaves compute, but the
			// context is still restored.
			afterExec(failure);
		} finally {
			popExecutionContext(previous);
		}
	}

	/**
	 * Makes this task the current cancellable task of the thread.
	 *
	 * @return the task that was current before
	 */
	protected ICancellableTask pushExecutionContext() {
		return CancellationUtils.setCurrentTask(this);
	}

	/**
	 * Puts back the task that was current before {@link #pushExecutionContext()}.
	 *
	 * @param previousTask what {@link #pushExecutionContext()} returned
	 */
	protected void popExecutionContext(ICancellableTask previousTask) {
		CancellationUtils.setCurrentTask(previousTask);
	}

	/**
	 * Runs {@link #computeSafely()}, or {@link #onCancelledComputation(Throwable)} followed by a
	 * {@link CancellationException} when the computation was cancelled.
	 */
	protected void execSafely() throws Throwable {
		final IInterruptor interruptor = this.interruptor;
		// Checked once, before the work. To stop later, computeSafely must call checkInterruption
		// itself.
		if (interruptor.isInterrupted()) {
			final CancellationException cancellation =
					CancellationUtils.createCancellationException(interruptor.getInterruptionCause());
			onCancelledComputation(cancellation);
			throw cancellation;
		}
		computeSafely();
	}

	/**
	 * Called once the execution is over, with what it threw (null if nothing).
	 *
	 * @param ex the failure, or null
	 */
	protected void afterExec(Throwable ex) {
		afterCompute(ex);
	}

	/**
	 * The work of this task.
	 */
	protected abstract void computeSafely() throws Throwable;

	/**
	 * Called instead of {@link #computeSafely()} when the computation was cancelled before this
	 * task started. Does nothing by default.
	 *
	 * @param t the cancellation
	 */
	protected void onCancelledComputation(Throwable t) {
	}

	/**
	 * Called after the computation, even when it failed: completes this task exceptionally with
	 * the failure, or calls {@link #tryComplete()} when there is none.
	 *
	 * @param t the failure, or null
	 */
	protected void afterCompute(Throwable t) {
		if (t != null) {
			completeExceptionally(t);
		} else {
			// Without this the task never completes. tryComplete lowers the pending count, or at
			// zero completes this task and goes on to its completer.
			tryComplete();
		}
	}

	@Override
	public void onCompletion(CountedCompleter<?> caller) {
		// A task that already failed, for instance cancelled while children were still running,
		// is not completed a second time.
		if (isCompletedAbnormally()) {
			return;
		}
		try {
			onRegularCompletion(caller);
		} catch (Throwable t) {
			// A failure of the completion hook fails this task instead of escaping into whichever
			// thread triggered the completion.
			completeExceptionally(t);
		}
	}

	/**
	 * Called when this task and all its pending children are done. Does nothing by default.
	 *
	 * @param caller the task that triggered the completion
	 */
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		return completeExceptionallyIfNeeded(ex, caller);
	}

	/**
	 * Decides whether a failure reaching this task goes on to its completer. A failure is always
	 * propagated, so that the root of the computation fails with it; the other tasks of the
	 * computation then complete into a failed root.
	 *
	 * @param ex the failure
	 * @param caller the task that failed (this task or one of its children)
	 * @return true, so that the failure is propagated to the completer
	 */
	protected boolean completeExceptionallyIfNeeded(Throwable ex, CountedCompleter<?> caller) {
		return true;
	}

	@Override
	public void cancel(Throwable cause) {
		CancellationUtils.cancel(this, interruptor, cause);
	}

	/**
	 * Cancels the computation of this task through its interruptor, see {@link #cancel(Throwable)}.
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is not used: running tasks are not interrupted and stop only at their next
		// check.
		return CancellationUtils.cancel(this, interruptor, new CancellationException("Cancelled: " + this));
	}

	/**
	 * Decrements the pending count of the given completer unless it is zero.
	 *
	 * @param completer the completer, may be null
	 * @return the pending count before the call, 0 for a null completer
	 */
	public static int safeDecrementPendingCountUnlessZero(CountedCompleter<?> completer) {
		return completer == null ? 0 : completer.decrementPendingCountUnlessZero();
	}

}
