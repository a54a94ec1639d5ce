package com.syvirel.biz.xmla;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Checked exception used to indicate an XMLA error.
 */
public class XmlaException extends Exception {

	/**
	 * Fixed so serialized exceptions stay compatible when the class changes.
	 */
	private static final long serialVersionUID = 1756010776894145288L;

	public XmlaException() {
		super();
	}

	public XmlaException(String message) {
		super(message);
	}

	public XmlaException(String message, Throwable cause) {
		super(message, cause);
	}

	public XmlaException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor.
	 * 
	 * @param exception
	 *            an Exception.
	 * @param bundle
	 *            the name of the bundle.
	 * @param messageKey
	 *            the name of the message, (ie. the key to retrieve the message
	 *            pattern
	 * @param parameters
	 *            the parameters of the message.
	 */
	public XmlaException(Throwable exception, String bundle, String messageKey,
			Object... parameters) {
		// The message is formatted once here from the bundle pattern and parameters; the cause is
		// kept for chaining.
		super(MessageUtil.formMessage(bundle, messageKey, parameters),
				exception);
	}

	/**
	 * Constructor.
	 * 
	 * @param bundle
	 *            the name of the bundle.
	 * @param messageKey
	 *            the name of the message, (ie. the key to retrieve the message
	 *            pattern
	 * @param parameters
	 *            the parameters of the message.
	 */
	public XmlaException(String bundle, String messageKey, Object... parameters) {
		// Same message formatting, but with no cause attached.
		super(MessageUtil.formMessage(bundle, messageKey, parameters));
	}

}
