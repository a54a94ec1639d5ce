package com.syvirel.biz.pivot;

import com.syvirel.fwk.QuartetException;

/**
 * Thrown when the members of a transaction cannot be merged into a hierarchy, for instance when a
 * member that should exist is not found.
 */
public class MergeException extends QuartetException {
	/**
	 * Fixed serial version, so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = -4104519093549017834L;

	/**
	 * Builds an exception with a message.
	 *
	 * @param message the message
	 */
	public MergeException(String message) {
		super(message);
	}

	/**
	 * Builds an exception with a message and a cause.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public MergeException(String message, Throwable cause) {
		// Keeps the cause so the underlying failure stays in the stack trace.
		super(message, cause);
	}
}
