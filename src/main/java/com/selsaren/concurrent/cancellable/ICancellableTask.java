package com.selsaren.concurrent.cancellable;

/**
 * A task that can be cancelled through the {@link IInterruptor} it shares with the tasks of the
 * same computation.
 */
public interface ICancellableTask {

	/**
	 * @return the interruptor polled by this task
	 */
	IInterruptor getInterruptor();

	/**
	 * Cancels this task: interrupts its interruptor, so that the tasks sharing it stop, and
	 * completes the task exceptionally with the given cause if it is not done yet.
	 *
	 * @param cause the reason of the cancellation
	 */
	void cancel(Throwable cause);

}
