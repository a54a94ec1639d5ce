package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import java.io.Serializable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinTask;

/**
 * Tracks the cancellable task running on each thread, and gives access to its interruptor.
 */
public class CancellationUtils {

	/** The cancellable task being executed by the current thread, if any */
	private static final ThreadLocal<ICancellableTask> CURRENT_TASK = new ThreadLocal<>();

	private CancellationUtils() {}

	/**
	 * @return the cancellable task executed by the current thread, null if none
	 */
	public static ICancellableTask getCurrentTask() {
		return CURRENT_TASK.get();
	}

	/**
	 * Sets the cancellable task executed by the current thread.
	 *
	 * @param task the task, null to clear
	 * @return the task that was set before
	 */
	public static ICancellableTask setCurrentTask(ICancellableTask task) {
		final ICancellableTask previous = CURRENT_TASK.get();
		if (task == null) {
			// remove rather than set(null), so no entry stays on pool threads between tasks.
			CURRENT_TASK.remove();
		} else {
			CURRENT_TASK.set(task);
		}
		return previous;
	}

	/**
	 * Returns the interruptor of the cancellable task running on the current thread. Outside of
	 * any cancellable task, a new interruptor is returned: it is not shared with anything, so it
	 * is only interrupted by the one holding it.
	 *
	 * @return the interruptor, never null
	 */
	public static IInterruptor getCurrentInterruptor() {
		final ICancellableTask task = CURRENT_TASK.get();
		if (task != null) {
			return task.getInterruptor();
		}
		// A new interruptor on each call, so two tasks created outside any cancellable task do not
		// cancel each other.
		return new Interruptor();
	}

	/**
	 * Returns the interruptor a task created under the given parent must share: the parent's
	 * when the parent is cancellable, the current one otherwise.
	 *
	 * @param parent the parent task, may be null
	 * @return the interruptor, never null
	 */
	public static IInterruptor getInterruptor(ForkJoinTask<?> parent) {
		// A null or non-cancellable parent falls back to the current thread's interruptor.
		if (parent instanceof ICancellableTask) {
			return ((ICancellableTask) parent).getInterruptor();
		}
		return getCurrentInterruptor();
	}

	/**
	 * Builds the exception thrown by an interrupted task.
	 *
	 * @param cause the interruption cause, may be null
	 * @return the cancellation exception
	 */
	public static CancellationException createCancellationException(Throwable cause) {
		if (cause instanceof CancellationException) {
			// Returned as is, so a cancellation cause is not wrapped a second time.
			return (CancellationException) cause;
		}
		final CancellationException ex = new CancellationException(
				cause == null ? "The task has been cancelled." : "The task has been cancelled: " + cause);
		if (cause != null) {
			ex.initCause(cause);
		}
		return ex;
	}

	/**
	 * Cancels a task: interrupts its interruptor with the cause, then completes the task
	 * exceptionally with it if the task is not done yet.
	 *
	 * @param task the task
	 * @param interruptor the interruptor of the task
	 * @param cause the reason of the cancellation, may be null
	 * @return true if this call completed the task
	 */
	public static boolean cancel(ForkJoinTask<?> task, IInterruptor interruptor, Throwable cause) {
		// Interrupted even when the task is done, so the other tasks sharing the interruptor still
		// stop. Only the first cause is kept.
		interruptor.interrupt(cause);
		if (task.isDone()) {
			return false;
		}
		// A given cause is used without wrapping; a null cause gets a generic cancellation.
		task.completeExceptionally(cause != null ? cause : createCancellationException(null));
		return true;
	}

	/**
	 * Default {@link IInterruptor}, interrupted once and for all by the first call to
	 * {@link #interrupt(Throwable)}.
	 */
	public static class Interruptor implements IInterruptor, Serializable {

		private static final long serialVersionUID = 1L;

		/** Marks an interruption without cause */
		private static final Throwable NO_CAUSE = new CancellationException();

		/** Null until interrupted, then the cause (or {@link #NO_CAUSE}) */
		protected volatile Throwable cause;

		@Override
		public boolean isInterrupted() {
			// The field is never null once interrupted: a call without cause stores NO_CAUSE,
			// which the readers below map back to null.
			return cause != null;
		}

		@Override
		public void checkInterruption() {
			// Read once, so the check and the exception use the same value.
			final Throwable cause = this.cause;
			if (cause != null) {
				throw createCancellationException(cause == NO_CAUSE ? null : cause);
			}
		}

		@Override
		public synchronized boolean interrupt(Throwable cause) {
			// Under the lock, exactly one of several concurrent calls finds no cause and returns
			// true.
			if (this.cause != null) {
				return false;
			}
			this.cause = cause == null ? NO_CAUSE : cause;
			return true;
		}

		@Override
		public Throwable getInterruptionCause() {
			final Throwable cause = this.cause;
			return cause == NO_CAUSE ? null : cause;
		}

		@Override
		public String toString() {
			return "Interruptor [interrupted=" + isInterrupted() + "]";
		}
	}

}
