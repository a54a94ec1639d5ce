package com.selsaren.concurrent.cancellable;

/**
 * Flag shared by the tasks of one computation, raised when the computation is cancelled.
 * <p>
 * Long running work polls it through {@link #checkInterruption()}, which throws once the flag is
 * raised, so that every task sharing the interruptor stops at its next check.
 */
public interface IInterruptor {

	/**
	 * @return true once {@link #interrupt(Throwable)} has been called
	 */
	boolean isInterrupted();

	/**
	 * Throws a {@link java.util.concurrent.CancellationException}, caused by the interruption
	 * cause, if this interruptor was interrupted. Does nothing otherwise.
	 */
	void checkInterruption();

	/**
	 * Raises the flag. Only the first call records its cause.
	 *
	 * @param cause why the computation is cancelled, may be null
	 * @return true if this call interrupted the interruptor, false if it already was
	 */
	boolean interrupt(Throwable cause);

	/**
	 * @return the cause given to the first interruption, null if none (or not interrupted)
	 */
	Throwable getInterruptionCause();

}
