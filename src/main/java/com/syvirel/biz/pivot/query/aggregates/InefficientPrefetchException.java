package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Unchecked, since it extends a runtime exception, so prefetch code can throw it without declaring
 * it. Each constructor only forwards to the matching parent constructor.
 */
public class InefficientPrefetchException extends QuartetRuntimeException {
	
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;


	public InefficientPrefetchException() {
		super();
	}

	/**
	 * @param message the detail message
	 */
	public InefficientPrefetchException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause
	 */
	public InefficientPrefetchException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public InefficientPrefetchException(String message, Throwable cause) {
		super(message, cause);
	}

}
