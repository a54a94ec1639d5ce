package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.QuartetException;

/**
 * Thrown when a context value cannot be read from (or written to) its flat string form: the key
 * of the context value and the value that could not be read are kept.
 */
public class ContextValueTranslationException extends QuartetException {
	private static final long serialVersionUID = 2291633460066916133L;

	/** The key of the context value. */
	protected final String contextValueKey;

	/** The value that could not be translated. */
	protected final String contextValueValue;

	/**
	 * Builds an exception.
	 *
	 * @param message the message
	 * @param contextValueKey the key of the context value
	 * @param contextValueValue the value that could not be translated
	 * @param cause the cause, may be null
	 */
	public ContextValueTranslationException(String message, String contextValueKey, String contextValueValue, Throwable cause) {
		// Key and value are kept as given, with no check, so either may be null here too.
		super(message, cause);
		this.contextValueKey = contextValueKey;
		this.contextValueValue = contextValueValue;
	}

	/**
	 * Builds an exception without key or value.
	 *
	 * @param message the message
	 */
	public ContextValueTranslationException(String message) {
		// Key, value and cause are all left null, so both getters return null for an exception
		// built this way.
		this(message, null, null, null);
	}

	/** @return the key of the context value, may be null */
	public String getContextValueKey() {
		return contextValueKey;
	}

	/** @return the value that could not be translated, may be null */
	public String getContextValueValue() {
		return contextValueValue;
	}
}
