package com.syvirel.biz.xmla.servlet.impl;

import com.syvirel.biz.xmla.IXmlaError;

/**
 * An error of an XMLA request, answered as a SOAP fault: the exception that stopped the request
 * and the fault code it gets.
 */
public class XmlaError implements IXmlaError {

	/** The exception that stopped the request */
	protected final Throwable exception;

	/** The fault code */
	protected final Cause cause;

	/**
	 * Constructor
	 * 
	 * @param exception the exception that stopped the request
	 * @param cause the fault code
	 */
	public XmlaError(Throwable exception, Cause cause) {
		this.exception = exception;
		this.cause = cause;
	}

	@Override
	public Cause getCause() {
		return cause;
	}

	@Override
	public Throwable getUnderlyingException() {
		return exception;
	}

	/**
	 * @return the message of the deepest cause that has one, or the class name of the exception
	 *         when none has
	 */
	@Override
	public String getNiceMessage() {
		String message = null;
		// Walks the cause chain and stops at an exception that is its own cause. Each non-empty
		// message overwrites the one before, so the deepest one wins.
		for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t.getMessage() != null && !t.getMessage().isEmpty()) {
				message = t.getMessage();
			}
		}
		if (message == null) {
			// Without an exception the fault code name is used, so cause must then be non-null.
			message = exception == null ? cause.name() : exception.getClass().getSimpleName();
		}
		return message;
	}

	@Override
	public String toString() {
		return cause + ": " + getNiceMessage();
	}

}
