package com.syvirel.fwk.security;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Failure of a security operation.
 */
public class QuartetSecurityException extends QuartetRuntimeException {

	private static final long serialVersionUID = 2896041236580467725L;

	/**
	 * An unchecked exception: callers need not declare it.
	 */
	public QuartetSecurityException(String message) {
		super(message);
	}

	public QuartetSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

}
