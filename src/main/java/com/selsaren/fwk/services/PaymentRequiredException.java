package com.selsaren.fwk.services;

/**
 * The licence does not allow the request (HTTP status 402).
 */
public class PaymentRequiredException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** The HTTP status of this exception */
	public static final int STATUS = 402;

	public PaymentRequiredException(String message) {
		super(message, null, STATUS);
	}

	public PaymentRequiredException(Throwable cause) {
		// cause.toString() is the message, naming the cause's class before its message; with a
		// null cause the message is null.
		super(cause == null ? null : cause.toString(), cause, STATUS);
	}

	public PaymentRequiredException(String message, Throwable cause) {
		super(message, cause, STATUS);
	}

}
