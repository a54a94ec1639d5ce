package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.fwk.QuartetException;

/**
 * Represents an exception thrown by a {@link IPostProcessor} or one of its
 * suppliers during the post-processor creation. The post-processor can't be
 * initialized.
 */
public class PostProcessorInitializationException  extends QuartetException {
	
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
	public PostProcessorInitializationException(String bundle, String messageKey, Object... parameters) {
		// Keyed constructor used by subclasses such as the duplicate name exception; parameters
		// fill the bundle message placeholders in order.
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
	public PostProcessorInitializationException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Use when initialization fails because of another exception, so both the keyed message
		// and the underlying cause are reported.
		super(exception,bundle,messageKey,parameters);
	}

	/**
	 * Default constructor
	 */
	public PostProcessorInitializationException() {
		// No message and no cause; the no-argument constructors of the subclasses rely on it.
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
	public PostProcessorInitializationException(String message, Throwable cause) {
		// The cause's message is not copied into this one, so callers must phrase the message to
		// stand alone.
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
	public PostProcessorInitializationException(String message) {
		// Used by the unknown measure subclass to pass its literal message, bypassing any bundle
		// lookup.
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
	public PostProcessorInitializationException(Throwable cause) {
		// Wraps only the cause; null is accepted and then no cause is recorded.
		super(cause);
	}

}
