package com.selsaren.util.impl;

import com.selsaren.concurrent.impl.InvokeAllAction;
import com.selsaren.pool.impl.QFSPools;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ForkJoinTask;

/**
 * Fork-join helpers that work both inside and outside of a fork-join pool.
 */
public class QfsConcurrency {

	private QfsConcurrency() {}

	/**
	 * Runs the tasks and waits for them: in the current pool when called from a fork-join
	 * worker, in the common pool of {@link QFSPools} otherwise. The first failure is rethrown.
	 *
	 * @param tasks the tasks
	 */
	public static void safeInvokeAll(ForkJoinTask<?>... tasks) {
		safeInvokeAll(Arrays.asList(tasks));
	}

	/**
	 * Same as {@link #safeInvokeAll(ForkJoinTask...)} for a collection.
	 *
	 * @param tasks the tasks
	 */
	public static void safeInvokeAll(Collection<? extends ForkJoinTask<?>> tasks) {
		// Nothing to run; returning early also avoids submitting an empty action to the common
		// pool.
		if (tasks.isEmpty()) {
			return;
		}
		// From a worker, the tasks are forked into that worker's own pool; any other thread
		// submits them to QFSPools.commonPool() and blocks.
		if (ForkJoinTask.inForkJoinPool()) {
			ForkJoinTask.invokeAll(tasks);
		} else {
			QFSPools.commonPool().invoke(new InvokeAllAction(tasks));
		}
	}

	/**
	 * Waits for all the given tasks, even when some fail, then rethrows the first failure.
	 *
	 * @param tasks forked tasks
	 */
	public static void safeJoinAll(Collection<? extends ForkJoinTask<?>> tasks) {
		RuntimeException failure = null;
		for (ForkJoinTask<?> task : tasks) {
			try {
				// Every task is joined even after a failure, so none is still running on return;
				// later failures are attached as suppressed. Errors are not caught and stop the
				// loop.
				task.join();
			} catch (RuntimeException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

}
