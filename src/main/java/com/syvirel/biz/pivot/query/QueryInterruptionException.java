package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * The exception thrown when an {@link InterruptedException} is thrown when a thread waits during
 * query execution. The exception is actually a QueryException, that wraps the initial exception.
 * 
 *
 * @see {@link GetAggregatesQuery#waitForCompletion}
 */
public class QueryInterruptionException extends QueryException {

	/** UID */
	private static final long serialVersionUID = 794614622240928845L;
	
	/**
	 * Constructor.
	 * 
	 * @param query The interrupte query   
	 * @param e The initial exception
	 */
	public QueryInterruptionException(IQuery<?> query, InterruptedException e) {
		// The InterruptedException is passed on as the cause so the interruption can still be seen
		// by whoever catches this exception.
		super(query, "The following query has been interrupted before it completed its execution:", e);
	}
}
