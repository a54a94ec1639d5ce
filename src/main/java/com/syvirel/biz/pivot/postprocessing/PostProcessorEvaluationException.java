package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.fwk.QuartetException;

/**
 * Represents an exception thrown when the evaluation of a post-processor fails.
 */
public class PostProcessorEvaluationException  extends QuartetException {
	
	/** The <code>serialVersionUID</code> */
	private static final long serialVersionUID = -5428316027464838912L;

	/**
	 * <p>
	 * Constructs the exception with an internationalization message key and
	 * an array of format parameters.
	 * </p>
	 * 
	 * @param bundle
	 *            the name of the bundle to which the message key belongs by default
	 * @param messageKey
	 *            the internationalization message key (given in the bundle) that
	 *            should appear in the text if the exception does not itself
	 *            generate a message text
	 * @param parameters
	 *            the format parameters that should be used to format the output
	 *            message ({@link java.text.MessageFormat})
	 */
	public PostProcessorEvaluationException(String bundle, String messageKey, Object... parameters) {
		// The message comes from messageKey in the named bundle, formatted with the parameters in
		// MessageFormat style, so parameter order must match the placeholders.
		super(bundle,messageKey,parameters);
	}
	
	/**
	 * <p>
	 * Constructs the exception with a cause, an internationalization message key and
	 * an array of format parameters.
	 * </p>
	 * 
	 * @param exception
	 *            the thrown exception which caused the construction of this
	 *            exception.
	 * @param bundle
	 *            the name of the bundle to which the message key belongs by default
	 * @param messageKey
	 *            the internationalization message key (given in the bundle) that
	 *            should appear in the text if the exception does not itself
	 *            generate a message text
	 * @param parameters
	 *            the format parameters that should be used to format the output
	 *            message ({@link java.text.MessageFormat})
	 */
	public PostProcessorEvaluationException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Keeps the cause as well as the bundle message, so the original stack trace survives when
		// a lower-level failure is rethrown as an evaluation failure.
		super(exception,bundle,messageKey,parameters);
	}

	/**
	 * Default constructor
	 */
	public PostProcessorEvaluationException() {
		// Carries neither message nor cause; prefer a keyed constructor when the failure can be
		// described.
		super();
	}
	
	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with <code>cause</code> is
	 * <i>not</i> automatically incorporated in this exception's detail message.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            {@link #getMessage()} method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is permitted,
	 *            and indicates that the cause is nonexistent or unknown.)
	 */
	public PostProcessorEvaluationException(String message, Throwable cause) {
		// The cause's own message is not merged into this one, so the message should describe the
		// evaluation failure on its own.
		super(message,cause);
	}

	/**
	 * Constructs a new exception with the specified detail message. The cause is
	 * not initialized, and may subsequently be initialized by a call to
	 * {@link #initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public PostProcessorEvaluationException(String message) {
		// Plain text message with no bundle lookup; the cause stays unset until initCause is
		// called.
		super(message);
	}

	/**
	 * Constructs a new exception with the specified cause.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is permitted,
	 *            and indicates that the cause is nonexistent or unknown.)
	 */
	public PostProcessorEvaluationException(Throwable cause) {
		// Wraps the cause alone; a null cause is allowed and means unknown.
		super(cause);
	}

}
