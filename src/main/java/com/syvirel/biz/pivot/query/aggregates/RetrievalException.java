package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.fwk.QuartetException;

/**
 * Thrown when aggregates cannot be retrieved.
 */
public class RetrievalException extends QuartetException {
	/**
	 * A fixed serial version keeps serialized instances compatible as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -3303542434950700218L;

	/**
	 * Builds an exception with a message.
	 *
	 * @param message the message
	 */
	public RetrievalException(String message) {
		super(message);
	}

	/**
	 * Builds an exception with a message and a cause.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public RetrievalException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Builds an exception with a cause.
	 *
	 * @param cause the cause
	 */
	public RetrievalException(Throwable cause) {
		super(cause);
	}

	/**
	 * Builds an exception whose message is looked up in a bundle.
	 *
	 * @param bundle the bundle of the message
	 * @param messageKey the key of the message
	 * @param parameters the parameters of the message
	 */
	public RetrievalException(String bundle, String messageKey, Object... parameters) {
		// A call with two String arguments resolves to this constructor, with an empty parameters
		// array.
		super(bundle, messageKey, parameters);
	}
}
