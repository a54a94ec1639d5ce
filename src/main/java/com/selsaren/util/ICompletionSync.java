package com.selsaren.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Lets a thread wait until an asynchronous work has completed.
 */
public interface ICompletionSync {

	/**
	 * Waits until the work has completed. A failure of the work is rethrown.
	 */
	void awaitCompletion();

	/**
	 * Waits until the work has completed, at most for the given time. A failure of the work is
	 * rethrown.
	 *
	 * @param timeout the maximum time to wait
	 * @param unit the unit of the timeout
	 * @throws TimeoutException if the work has not completed in time
	 */
	void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException;

}
