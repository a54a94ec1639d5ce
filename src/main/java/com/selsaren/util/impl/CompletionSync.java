package com.selsaren.util.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.util.ICompletionSync;
import com.selsaren.util.InterruptedTaskException;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Root task that does nothing itself and completes once all the tasks registered on it (through
 * its pending count) are done.
 * <p>
 * Typical use: raise its pending count by one per forked child whose completer it is, then call
 * {@link #invoke()} (or {@link #awaitCompletion()}), which waits for the children. A child
 * failure is rethrown by the wait.
 */
public class CompletionSync extends CancellableCountedCompleter<Void> implements ICompletionSync {

	private static final long serialVersionUID = 1L;

	/** Whether this task already counted itself down */
	protected final AtomicBoolean released = new AtomicBoolean();

	public CompletionSync() {
		// A null completer makes this the root, whose completion ends the wait in invoke or get.
		super((CountedCompleter<?>) null);
	}

	@Override
	public void compute() {
		// Counts itself down only once, however many times it is waited for.
		if (released.compareAndSet(false, true)) {
			super.compute();
		}
	}

	@Override
	protected void computeSafely() {
		// Nothing to do: only waits for the registered tasks.
	}

	@Override
	public void awaitCompletion() {
		invoke();
	}

	@Override
	public void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException {
		// Releases this task's own share of the count before waiting, as invoke does, so
		// completion depends only on the registered tasks.
		compute();
		try {
			get(timeout, unit);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the wait cleared before rethrowing unchecked.
			Thread.currentThread().interrupt();
			throw new InterruptedTaskException(e);
		} catch (ExecutionException e) {
			// Unchecked failures are rethrown as they are; a checked one is wrapped, since only
			// TimeoutException is declared.
			final Throwable cause = e.getCause() != null ? e.getCause() : e;
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new InterruptedTaskException(cause);
		}
	}

}
