package com.selsaren.fwk.services;

/**
 * The caller is not allowed to do the request (HTTP status 403).
 */
public class ForbiddenAccessException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** The HTTP status of this exception */
	public static final int STATUS = 403;

	public ForbiddenAccessException(String message) {
		super(message, null, STATUS);
	}

	public ForbiddenAccessException(Throwable cause) {
		// The message is cause.toString(), the cause's class name followed by its message; null
		// when there is no cause.
		super(cause == null ? null : cause.toString(), cause, STATUS);
	}

	public ForbiddenAccessException(String message, Throwable cause) {
		super(message, cause, STATUS);
	}

}
