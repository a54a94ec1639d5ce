package com.selsaren.fwk.services;

/**
 * The request conflicts with the current state of the server (HTTP status 409).
 */
public class ConflictException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** The HTTP status of this exception */
	public static final int STATUS = 409;

	public ConflictException(String message) {
		super(message, null, STATUS);
	}

	public ConflictException(Throwable cause) {
		// cause.toString() gives the cause's class name and message as the message; a null cause
		// leaves the message null.
		super(cause == null ? null : cause.toString(), cause, STATUS);
	}

	public ConflictException(String message, Throwable cause) {
		super(message, cause, STATUS);
	}

}
