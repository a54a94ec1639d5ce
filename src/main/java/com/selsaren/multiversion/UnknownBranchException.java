package com.selsaren.multiversion;

/**
 * Thrown when a branch is asked for that does not exist.
 */
public class UnknownBranchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public UnknownBranchException(String message) {
		// Unchecked, so branch lookups throw it without declaring it.
		super(message);
	}
}
