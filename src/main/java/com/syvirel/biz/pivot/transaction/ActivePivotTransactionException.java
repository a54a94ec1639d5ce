/*
 * A checked exception for transaction failures; each constructor only forwards its arguments to
 * the matching QuartetException constructor, so messages come either as plain text or as a plug-in
 * key, message key and parameters.
 */
package com.syvirel.biz.pivot.transaction;

import com.syvirel.fwk.QuartetException;

public class ActivePivotTransactionException extends QuartetException {

	private static final long serialVersionUID = 1719776808493728328L;

	public ActivePivotTransactionException() {
		super();
	}

	/**
	 * The keys and the varargs parameters go to the superclass unchanged.
	 */
	public ActivePivotTransactionException(String plugInKey, String messageKey, Object... messageParameters) {
		super(plugInKey, messageKey, messageParameters);
	}
	
	public ActivePivotTransactionException(String message) {
		super(message);
	}

	public ActivePivotTransactionException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ActivePivotTransactionException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Same key-based form, with the cause placed first.
	 */
	public ActivePivotTransactionException(Throwable cause, String plugInKey, String messageKey, Object... messageParameters) {
		super(cause, plugInKey, messageKey, messageParameters);
	}

}
