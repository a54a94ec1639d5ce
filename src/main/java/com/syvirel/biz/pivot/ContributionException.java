package com.syvirel.biz.pivot;

/**
 * Thrown during contributions.
 *
 */
public class ContributionException extends ActivePivotException {

	/** Serial Version UID */
	private static final long serialVersionUID = -1351211244998029026L;

	/** Default Constructor */
	public ContributionException() {
		// Extraction and contribution methods declare this type, so callers can catch it apart
		// from other engine errors.
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param message The exception message.
	 * @param cause The exception cause.
	 */
	public ContributionException(String message, Throwable cause) {
		// Plain message keeping the underlying failure as the cause.
		super(message, cause);
	}

	/**
	 * Constructor
	 * 
	 * @param message The exception message.
	 */
	public ContributionException(String message) {
		// Plain message without a cause.
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param cause The exception cause.
	 */
	public ContributionException(Throwable cause) {
		// Wraps a lower-level failure that happened during extraction or contribution.
		super(cause);
	}

	/**
	 * Constructor
	 * 
	 * @param exception The nested exception (may be <i>null</i>)
	 * @param bundle The bundle from which to load the error message
	 * @param messageKey The message key representing the error message to retrieve from the bundle
     * @param parameters The arguments to pass in the StringFormat.format
	 */
	public ContributionException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Bundle-based message with a nested cause, which may be null.
		super(exception, bundle, messageKey, parameters);
	}
	
	/**
	 * Constructor
	 * 
	 * @param bundle The bundle from which to load the error message
	 * @param messageKey The message key representing the error message to retrieve from the bundle
     * @param parameters The arguments to pass in the StringFormat.format
	 */
	public ContributionException(String bundle, String messageKey, Object... parameters) {
		// Bundle-based message without a cause.
		super(bundle, messageKey, parameters);
	}

}
