/*
 * Signals that a drillthrough query stopped because its row limit was reached, keeping the query
 * that hit it. Each constructor ends in a QueryException constructor. The forms without a boolean
 * pass false as appendQueryToMessage to the flagged form with the same other arguments, so a
 * caller must use a flagged form to set it true.
 */
package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.QueryException;

/**
 * 
 * Thrown during a drillthrough query when the maximum number of rows 
 * that can be extracted has been reached.
 *  
 *
 */
public class DrillthroughMaxRowsException extends QueryException {

	/** serialVersionUID */
	private static final long serialVersionUID = -7998058410141853475L;

	/**
	 * The only form that passes the query alone to the parent, with no message, cause or flag.
	 */
	public DrillthroughMaxRowsException(IDrillthroughQuery query) {
		super(query);
	}

	public DrillthroughMaxRowsException(IDrillthroughQuery query, String message) {
		this(query,false,message);
	}

	public DrillthroughMaxRowsException(IDrillthroughQuery query, String message, Throwable cause) {
		this(query,false,message,cause);
	}


	/**
	 * The bundle, key and parameters go through unchanged; building the message from them is left
	 * to QueryException.
	 */
	public DrillthroughMaxRowsException(IDrillthroughQuery query, String bundle, String messageKey, Object... parameters) {
		this(query,false,bundle,messageKey,parameters);
	}


	public DrillthroughMaxRowsException(IDrillthroughQuery query, Throwable exception, String bundle, String messageKey, Object... parameters) {
		this(query,false,exception,bundle,messageKey,parameters);
	}

	/**
	 * The only flagged form with a cause and no message.
	 */
	public DrillthroughMaxRowsException(IDrillthroughQuery query, boolean appendQueryToMessage, Throwable t) {
		super(query, appendQueryToMessage, t);
	}

	public DrillthroughMaxRowsException(IDrillthroughQuery query, boolean appendQueryToMessage, String message) {
		super(query, appendQueryToMessage, message);
	}

	public DrillthroughMaxRowsException(IDrillthroughQuery query, boolean appendQueryToMessage, String message, Throwable cause) {
		super(query, appendQueryToMessage, message, cause);
	}

	public DrillthroughMaxRowsException(IDrillthroughQuery query, boolean appendQueryToMessage, String bundle, String messageKey, Object... parameters) {
		super(query, appendQueryToMessage, bundle, messageKey, parameters);
	}

	public DrillthroughMaxRowsException(IDrillthroughQuery query, boolean appendQueryToMessage, Throwable exception, String bundle, String messageKey, Object... parameters) {
		super(query, appendQueryToMessage, exception, bundle, messageKey, parameters);
	}

}
