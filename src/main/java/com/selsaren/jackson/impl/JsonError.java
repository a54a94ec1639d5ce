package com.selsaren.jackson.impl;

/**
 * JSON body of an error reply: the kind of the failure and its message.
 */
public class JsonError {

	/** Status of the reply */
	public static final String ERROR_STATUS = "error";

	/** Class name of the failure */
	protected final String error;

	/** Message of the failure */
	protected final String message;

	/**
	 * @param e the failure
	 */
	public JsonError(Throwable e) {
		// The message may be null. The getters expose the JSON properties status, error and
		// message.
		this.error = e.getClass().getName();
		this.message = e.getMessage();
	}

	public String getStatus() {
		return ERROR_STATUS;
	}

	public String getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

}
