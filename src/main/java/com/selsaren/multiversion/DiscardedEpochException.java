package com.selsaren.multiversion;

/**
 * Thrown when a version is read after it was discarded.
 */
public class DiscardedEpochException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public DiscardedEpochException(String message) {
		// Unchecked, so reads throw it without declaring it.
		super(message);
	}
}
