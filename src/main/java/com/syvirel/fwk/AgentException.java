package com.syvirel.fwk;

/**
 * Exception raised by an {@link IAgent} life cycle operation.
 */
public class AgentException extends QuartetException {

	private static final long serialVersionUID = -6270069212563787013L;

	public AgentException() {
		super();
	}

	public AgentException(String message) {
		super(message);
	}

	public AgentException(String message, Throwable cause) {
		super(message, cause);
	}

	public AgentException(Throwable cause) {
		super(cause);
	}

	/**
	 * A call with one String picks the plain-message constructor. From two Strings on, the message
	 * is looked up in a bundle.
	 */
	public AgentException(String bundle, String messageKey, Object... parameters) {
		super(bundle, messageKey, parameters);
	}

	public AgentException(Throwable cause, String bundle, String messageKey, Object... parameters) {
		super(cause, bundle, messageKey, parameters);
	}

}
