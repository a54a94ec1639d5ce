package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * The exception thrown when a query has not finished its execution before its timeout is reached.
 * 
 * 
 * @see {@link GetAggregatesQuery#waitForCompletion}
 */
public class QueryTimeoutException extends QueryException {

	/** UID */
	private static final long serialVersionUID = 794614622240928845L;

	/**
	 * Constructor.
	 * 
	 * @param query The timed-out query   
	 * @param timeout
	 */
	public QueryTimeoutException(IQuery<?> query, int timeout) {
		// The timeout is in seconds, so a value of 30 produces "...the timeout of 30 seconds has
		// been reached."
		super(query, "The following query has been cancelled because the timeout of " + timeout + " seconds has been reached.");
	}
}
