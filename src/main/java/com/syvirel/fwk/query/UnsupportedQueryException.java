package com.syvirel.fwk.query;

/**
 * Raised when a query is given to something that does not support it.
 */
public class UnsupportedQueryException extends QueryException {

	private static final long serialVersionUID = -4049460216040484361L;

	/**
	 * Every constructor goes through one that appends the query, so the message always names the
	 * unsupported query.
	 */
	public UnsupportedQueryException(IQuery<?> query) {
		super(query);
	}

	public UnsupportedQueryException(IQuery<?> query, String message) {
		super(query, message);
	}

	public UnsupportedQueryException(IQuery<?> query, String bundle, String messageKey, Object... parameters) {
		super(query, bundle, messageKey, parameters);
	}

	public UnsupportedQueryException(IQuery<?> query, Throwable cause, String bundle, String messageKey, Object... parameters) {
		super(query, cause, bundle, messageKey, parameters);
	}

}
