package com.syvirel.biz.pivot;

import com.syvirel.fwk.AgentException;

/**
 * Thrown when an operation needs a valid licence and none is installed.
 */
public class InvalidLicenseException extends AgentException {
	/**
	 * Fixed serial version; changing it makes previously serialized instances of this exception
	 * unreadable.
	 */
	private static final long serialVersionUID = 6218290340315389621L;

	/**
	 * Builds an exception whose message is looked up in a bundle.
	 *
	 * @param bundle the bundle of the message
	 * @param messageKey the key of the message
	 * @param parameters the parameters of the message
	 */
	public InvalidLicenseException(String bundle, String messageKey, Object... parameters) {
		// The message text is looked up from the bundle and key, not given directly.
		super(bundle, messageKey, parameters);
	}

	/**
	 * Builds an exception with a message.
	 *
	 * @param message the message
	 */
	public InvalidLicenseException(String message) {
		super(message);
	}
}
