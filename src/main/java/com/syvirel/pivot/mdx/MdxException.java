/*
 * Exception type for the MDX module; each constructor hands its arguments unchanged to the
 * QuartetException constructor with the same parameter list.
 */
package com.syvirel.pivot.mdx;

import com.syvirel.fwk.QuartetException;

/**
 * 
 * Exception dedicated to MDX module.
 * 
 */
public class MdxException extends QuartetException {

	/**
	 * Serialization version
	 */
	private static final long serialVersionUID = -3240107847891270196L;

	public MdxException(String rb, String messageKey, Object... parameters) {
		super(rb, messageKey, parameters);
	}

	/**
	 * Takes the same rb, messageKey and parameters as the constructor above, and also records the
	 * throwable that caused this one.
	 */
	public MdxException(Throwable cause, String rb, String messageKey,
			Object... parameters) {
		super(cause, rb, messageKey, parameters);
	}

	public MdxException() {
		super();
	}

	public MdxException(String message, Throwable cause) {
		super(message, cause);
	}

	public MdxException(String message) {
		super(message);
	}

	public MdxException(Throwable cause) {
		super(cause);
	}

}
