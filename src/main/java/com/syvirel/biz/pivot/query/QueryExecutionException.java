package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * The exception thrown when a query execution failed.
 * 
 * 
 * @see {@link GetAggregatesQuery}
 */
public class QueryExecutionException extends QueryException{

	/** UID */
	private static final long serialVersionUID = 794614622240928845L;

	/**
	 * Constructor.
	 * 
	 * @param query The failed query   
	 */
	public QueryExecutionException(IQuery<?> query) {
		// Fixed message for every execution failure; the query passed here identifies which one
		// failed.
		super(query, "The execution of the following query failed:");
	}

	/**
	 * Constructor.
	 * 
	 * @param query 
	 * @param t
	 */
	public QueryExecutionException(IQuery<?> query, Throwable t) {
		// Keeps the original failure as the cause so its stack trace is preserved.
		super(query, "The execution of the following query failed:", t);
	}
}
