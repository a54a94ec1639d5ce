package com.selsaren.fwk.services;

/**
 * The server failed to do the request (HTTP status 500).
 */
public class InternalServiceException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** The HTTP status of this exception */
	public static final int STATUS = 500;

	public InternalServiceException(String message) {
		super(message, null, STATUS);
	}

	public InternalServiceException(Throwable cause) {
		// cause.toString() becomes the message, holding the cause's class name and message; a null
		// cause gives a null message.
		super(cause == null ? null : cause.toString(), cause, STATUS);
	}

	public InternalServiceException(String message, Throwable cause) {
		super(message, cause, STATUS);
	}

}
