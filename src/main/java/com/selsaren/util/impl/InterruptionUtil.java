package com.selsaren.util.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.util.InterruptedTaskException;

/**
 * Checks, within long loops, whether the current computation must stop.
 */
public class InterruptionUtil {

	private InterruptionUtil() {}

	/**
	 * Throws if the cancellable task running on the current thread was cancelled
	 * ({@link java.util.concurrent.CancellationException}), or if the current thread was
	 * interrupted ({@link InterruptedTaskException}, the interrupt flag being kept).
	 */
	public static void checkInterruption() {
		// The task is checked first, so a cancelled task reports its cancellation even when the
		// thread is also interrupted.
		final ICancellableTask task = CancellationUtils.getCurrentTask();
		if (task != null) {
			task.getInterruptor().checkInterruption();
		}
		// isInterrupted leaves the flag set, so later blocking calls still see it.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedTaskException("The thread " + Thread.currentThread().getName() + " has been interrupted.");
		}
	}

}
