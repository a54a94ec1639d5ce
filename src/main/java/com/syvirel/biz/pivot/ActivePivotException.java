package com.syvirel.biz.pivot;

import com.syvirel.fwk.QuartetException;

/**
 * Generic exception thrown by ActivePivot.
 *
 */
public class ActivePivotException extends QuartetException {
	
	/** Serial Version UID */
	private static final long serialVersionUID = 1182915264344579459L;

	/**
	 * Constructor.
	 * 
	 * @param bundle The bundle from which to load the error message
	 * @param messageKey The message key representing the error message to retrieve from the bundle
     * @param parameters The arguments to pass in the StringFormat.format
	 */
	public ActivePivotException(String bundle, String messageKey, Object... parameters) {
		// The message is resolved from the bundle and key, with the parameters used for
		// formatting.
		super(bundle, messageKey, parameters);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param exception The nested exception (may be <i>null</i>)
	 * @param bundle The bundle from which to load the error message
	 * @param messageKey The message key representing the error message to retrieve from the bundle
     * @param parameters The arguments to pass in the StringFormat.format
	 */
	public ActivePivotException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Same bundle-based message as the other constructor, keeping the nested exception as the
		// cause.
		super(exception, bundle, messageKey, parameters);
	}
	
	/** Default constructor */
	public ActivePivotException() {
		// No message and no cause; used when the exception type alone carries the meaning.
		super();
	}
	
	/**
	 * Constructor
	 * 
	 * @param message The exception message.
	 * @param cause The exception cause.
	 */
	public ActivePivotException(String message, Throwable cause) {
		// Plain message with a cause, without bundle lookup.
		super(message, cause);
	}

	/**
	 * Constructor
	 * 
	 * @param message The exception message.
	 */
	public ActivePivotException(String message) {
		// Plain message without bundle lookup or cause.
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param cause The exception cause.
	 */
	public ActivePivotException(Throwable cause) {
		// Only wraps the cause, and the message is left to the parent class.
		super(cause);
	}

}
