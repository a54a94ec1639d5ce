package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * The exception thrown when a query has not finished its execution before it gets cancelled.
 * 
 * 
 * @see {@link GetAggregatesQuery#cancel}
 */
public class QueryCancellationException extends QueryException {

	/** UID */
	private static final long serialVersionUID = 794614622240928845L;

	/**
	 * Constructor.
	 * 
	 * @param query The cancelled query   
	 */
	public QueryCancellationException(IQuery<?> query) {
		// The superclass pairs this fixed text with the query, so every cancellation reads the
		// same and can be matched in logs.
		super(query, "The following query has been canceled before it completed its execution:");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param query 
	 * @param t
	 */
	public QueryCancellationException(IQuery<?> query, Throwable t) {
		// Keeps the cause so the reason for the cancellation stays in the stack trace.
		super(query, "The following query has been canceled before it completed its execution:", t);
	}
}
