package com.syvirel.biz.pivot;

/**
 * Thrown during classifications.
 *
 */
public class ClassificationException extends ActivePivotException {
	/** Serial Version UID */
	protected static final long serialVersionUID = -133330980434267877L;

	/**
	 * Constructor.
	 *
	 * @param exception The nested exception (may be <i>null</i>)
	 * @param bundle The bundle from which to load the error message
	 * @param messageKey The message key representing the error message to retrieve from the bundle
	 * @param parameters The arguments to pass in the StringFormat.format
	 */
	public ClassificationException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Bundle-based message with a nested cause, which may be null.
		super(exception, bundle, messageKey, parameters);
	}

	/**
	 * Constructor.
	 *
	 * @param bundle The bundle from which to load the error message
	 * @param messageKey The message key representing the error message to retrieve from the bundle
	 * @param parameters The arguments to pass in the StringFormat.format
	 */
	public ClassificationException(String bundle, String messageKey, Object... parameters) {
		// Bundle-based message with no cause, for errors found directly during classification.
		super(bundle, messageKey, parameters);
	}

}
