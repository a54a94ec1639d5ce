package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinTask;

/**
 * A {@link ForkJoinTask} that can be cancelled through the {@link IInterruptor} of the task that
 * created it.
 * <p>
 * While it executes, it is the current cancellable task of its thread, so that the tasks it
 * creates share its interruptor. It does not start if the interruptor is already interrupted.
 *
 * @param <T> the result type
 */
public abstract class CancellableForkJoinTask<T> extends ForkJoinTask<T> implements ICancellableTask {

	private static final long serialVersionUID = 1L;

	/** The interruptor polled by this task */
	protected final IInterruptor interruptor;

	/** The task that was current on the executing thread before this one */
	protected transient ICancellableTask previousTask;

	/**
	 * Task sharing the interruptor of the cancellable task running on the creating thread.
	 */
	public CancellableForkJoinTask() {
		// Outside any cancellable task, this gets a new interruptor shared with nothing.
		this(CancellationUtils.getCurrentInterruptor());
	}

	/**
	 * @param interruptor the interruptor to poll
	 */
	public CancellableForkJoinTask(IInterruptor interruptor) {
		this.interruptor = interruptor;
	}

	@Override
	public IInterruptor getInterruptor() {
		return interruptor;
	}

	@Override
	protected final boolean exec() {
		// Pushed before the check, so the finally always restores the thread's previous task.
		pushExecutionContext();
		try {
			// Throwing here fails the task with the CancellationException and skips executeTask.
			interruptor.checkInterruption();
			return executeTask();
		} finally {
			popExecutionContext();
		}
	}

	/**
	 * The work of the task.
	 *
	 * @return true if the task is complete when this returns
	 */
	protected abstract boolean executeTask();

	/**
	 * Makes this task the current cancellable task of the thread.
	 */
	protected void pushExecutionContext() {
		previousTask = CancellationUtils.setCurrentTask(this);
	}

	/**
	 * Puts back the task that was current before {@link #pushExecutionContext()}.
	 */
	protected void popExecutionContext() {
		final ICancellableTask previous = previousTask;
		// Cleared so that the finished task keeps no reference to another task.
		previousTask = null;
		CancellationUtils.setCurrentTask(previous);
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
		// The flag is not used: a running task stops only at its next check.
		return CancellationUtils.cancel(this, interruptor, new CancellationException("Cancelled: " + this));
	}

}
