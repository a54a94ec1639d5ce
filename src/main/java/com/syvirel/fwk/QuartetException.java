package com.syvirel.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Base checked exception of the framework. Its message can be given directly or looked up in a
 * message bundle from a key and parameters.
 */
public class QuartetException extends Exception {

	private static final long serialVersionUID = 3017283722314453101L;

	public QuartetException() {
		super();
	}

	public QuartetException(String message) {
		super(message);
	}

	public QuartetException(String message, Throwable cause) {
		super(message, cause);
	}

	public QuartetException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param bundle base name of the message bundle
	 * @param messageKey key of the message in the bundle
	 * @param parameters parameters filling the placeholders of the message
	 */
	public QuartetException(String bundle, String messageKey, Object... parameters) {
		// The message text is built once, here. The exception keeps only that text, not the
		// bundle, key or parameters.
		super(MessageUtil.formMessage(bundle, messageKey, parameters));
	}

	/**
	 * @param cause the cause
	 * @param bundle base name of the message bundle
	 * @param messageKey key of the message in the bundle
	 * @param parameters parameters filling the placeholders of the message
	 */
	public QuartetException(Throwable cause, String bundle, String messageKey, Object... parameters) {
		// The cause comes first, so this overload never clashes with the String-only bundle
		// constructor.
		super(MessageUtil.formMessage(bundle, messageKey, parameters), cause);
	}

}
