package com.selsaren.store.transaction;

/**
 * Thrown when a datastore transaction cannot start, commit or roll back.
 *
 */
public class DatastoreTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatastoreTransactionException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so the failure behind a start, commit or rollback stays in the stack trace.
	 */
	public DatastoreTransactionException(String message, Throwable cause) {
		super(message, cause);
	}

}
