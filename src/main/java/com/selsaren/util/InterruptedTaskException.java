package com.selsaren.util;

/**
 * Thrown when a task is interrupted or runs out of time before completing.
 */
public class InterruptedTaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InterruptedTaskException(String message) {
		super(message);
	}

	/**
	 * Wraps the cause, such as an InterruptedException or a checked failure of an awaited task.
	 */
	public InterruptedTaskException(Throwable cause) {
		super(cause);
	}

	public InterruptedTaskException(String message, Throwable cause) {
		super(message, cause);
	}

}
