package com.selsaren.multiversion;

/**
 * Thrown when a version is asked for at an epoch whose version was abandoned: never committed,
 * or no longer kept.
 */
public class AbandonedEpochException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** The component asked */
	protected final String component;

	/** The key of the message */
	protected final String messageKey;

	/** The values the message is about (epoch, branch ...) */
	protected final Object[] parameters;

	/**
	 * @param component the component asked
	 * @param messageKey the key of the message
	 * @param parameters the values the message is about: the epoch asked for, then the branch or
	 *        the epoch found
	 */
	public AbandonedEpochException(String component, String messageKey, Object... parameters) {
		// The message is built from the key, not looked up. For example, key K, component store,
		// and parameters 5 and master give "K: store [5, master]".
		super(messageKey + ": " + component + " " + java.util.Arrays.toString(parameters));
		this.component = component;
		this.messageKey = messageKey;
		this.parameters = parameters;
	}
}
