package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Thrown when a description is invalid.
 */
public class DescriptionException extends QuartetRuntimeException {

	/** serialVersionUID */
	private static final long serialVersionUID = -8123037314115656423L;

	/** Default constructor */
	public DescriptionException() {
		// Carries no message, cause, source or key, so it only signals that some description
		// failed validation.
		super();
	}

	/** Constructor taking a Throwable as a reason */
	public DescriptionException(Throwable exception, String source, String key, Object... data) {
		// Keeps the underlying cause and passes the source and key with their data on for i18n
		// message lookup.
		super(exception, source, key, data);
	}

	/** Constructor specifying the source and key for i18n */
	public DescriptionException(String source, String key, Object... data) {
		super(source, key, data);
	}

	/** Constructor from a message and specifying a reason */
	public DescriptionException(String message, Throwable reason) {
		super(message, reason);
	}

	/** Constructor from a message */
	public DescriptionException(String message) {
		super(message);
	}

	/** Constructor from another Throwable */
	public DescriptionException(Throwable reason) {
		super(reason);
	}

}
