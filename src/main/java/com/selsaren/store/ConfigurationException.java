package com.selsaren.store;

/**
 * Thrown when a datastore description or builder is not consistent.
 *
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** How to put the configuration right */
	protected String recommendation;

	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * @param message what is wrong
	 * @param recommendation how to put it right
	 */
	public ConfigurationException(String message, String recommendation) {
		// The recommendation is appended to the message, so it shows in logs and stack traces. A
		// null one adds nothing rather than the text "null".
		super(message + (recommendation == null ? "" : " " + recommendation));
		this.recommendation = recommendation;
	}

	/** @return how to put the configuration right, may be null */
	public String getRecommendation() {
		return recommendation;
	}

}
