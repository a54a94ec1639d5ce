package com.syvirel.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Base unchecked exception of the framework. Its message can be given directly or looked up in a
 * message bundle from a key and parameters.
 */
public class QuartetRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -2468316453512733377L;

	public QuartetRuntimeException() {
		super();
	}

	public QuartetRuntimeException(String message) {
		super(message);
	}

	public QuartetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public QuartetRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param bundle base name of the message bundle
	 * @param messageKey key of the message in the bundle
	 * @param parameters parameters filling the placeholders of the message
	 */
	public QuartetRuntimeException(String bundle, String messageKey, Object... parameters) {
		// The message is read from the bundle and filled with the parameters when the exception is
		// built, not each time it is read.
		super(MessageUtil.formMessage(bundle, messageKey, parameters));
	}

	/**
	 * @param cause the cause
	 * @param bundle base name of the message bundle
	 * @param messageKey key of the message in the bundle
	 * @param parameters parameters filling the placeholders of the message
	 */
	public QuartetRuntimeException(Throwable cause, String bundle, String messageKey, Object... parameters) {
		// As above, with the cause chained after the message is formed.
		super(MessageUtil.formMessage(bundle, messageKey, parameters), cause);
	}

}
