package com.syvirel.fwk.query;

import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.util.MessageUtil;

/**
 * Failure of a query. It keeps the query; the query can be appended to the message. The
 * constructors without the flag append it.
 */
public class QueryException extends QuartetException {

	private static final long serialVersionUID = 6616102611006454612L;

	/** The failed query */
	protected final transient IQuery<?> query;

	public QueryException(IQuery<?> query) {
		// With the query appended, this message reads "Query failed:", a space, then the query's
		// text.
		this(query, true, "Query failed:");
	}

	public QueryException(IQuery<?> query, String message) {
		this(query, true, message);
	}

	public QueryException(IQuery<?> query, String message, Throwable cause) {
		this(query, true, message, cause);
	}

	public QueryException(IQuery<?> query, Throwable cause) {
		this(query, true, cause);
	}

	public QueryException(IQuery<?> query, String bundle, String messageKey, Object... parameters) {
		this(query, true, bundle, messageKey, parameters);
	}

	public QueryException(IQuery<?> query, Throwable cause, String bundle, String messageKey, Object... parameters) {
		this(query, true, cause, bundle, messageKey, parameters);
	}

	public QueryException(IQuery<?> query, boolean appendQueryToMessage, Throwable cause) {
		// The cause's message stands in for the message. A null cause leaves only the query text,
		// or null when the query is not appended.
		super(message(query, appendQueryToMessage, cause == null ? null : cause.getMessage()), cause);
		this.query = query;
	}

	public QueryException(IQuery<?> query, boolean appendQueryToMessage, String message) {
		super(message(query, appendQueryToMessage, message));
		this.query = query;
	}

	public QueryException(IQuery<?> query, boolean appendQueryToMessage, String message, Throwable cause) {
		super(message(query, appendQueryToMessage, message), cause);
		this.query = query;
	}

	public QueryException(IQuery<?> query, boolean appendQueryToMessage, String bundle, String messageKey, Object... parameters) {
		super(message(query, appendQueryToMessage, MessageUtil.formMessage(bundle, messageKey, parameters)));
		this.query = query;
	}

	public QueryException(IQuery<?> query, boolean appendQueryToMessage, Throwable cause, String bundle, String messageKey, Object... parameters) {
		super(message(query, appendQueryToMessage, MessageUtil.formMessage(bundle, messageKey, parameters)), cause);
		this.query = query;
	}

	/** @return the failed query */
	public IQuery<?> getQuery() {
		// The field is transient, so a deserialized exception returns null here.
		return query;
	}

	private static String message(IQuery<?> query, boolean appendQuery, String message) {
		// Without the flag the message passes through unchanged, even when it is null.
		if (!appendQuery) {
			return message;
		}
		// A null message gives the query text alone. String.valueOf turns a null query into "null"
		// instead of throwing. Otherwise the result is the message, a space, then the query's
		// toString.
		return message == null ? String.valueOf(query) : message + " " + query;
	}

}
