package com.selsaren.fwk.services;

/**
 * The request of the caller is invalid (HTTP status 400).
 */
public class BadArgumentException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** The HTTP status of this exception */
	public static final int STATUS = 400;

	public BadArgumentException(String message) {
		super(message, null, STATUS);
	}

	public BadArgumentException(Throwable cause) {
		// The message is cause.toString(), which holds the cause's class name before its message;
		// a null cause gives a null message.
		super(cause == null ? null : cause.toString(), cause, STATUS);
	}

	public BadArgumentException(String message, Throwable cause) {
		super(message, cause, STATUS);
	}

}
