package com.selsaren.fwk.services;

/**
 * What the request is about does not exist (HTTP status 404).
 */
public class NotFoundException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** The HTTP status of this exception */
	public static final int STATUS = 404;

	public NotFoundException(String message) {
		super(message, null, STATUS);
	}

	public NotFoundException(Throwable cause) {
		// The message is cause.toString(), the cause's class name with its message; null for a
		// null cause.
		super(cause == null ? null : cause.toString(), cause, STATUS);
	}

	public NotFoundException(String message, Throwable cause) {
		super(message, cause, STATUS);
	}

}
