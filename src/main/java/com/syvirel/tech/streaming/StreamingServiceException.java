package com.syvirel.tech.streaming;

import com.syvirel.fwk.QuartetException;

/**
 * Exception thrown by the streaming service.
 */
public class StreamingServiceException extends QuartetException {

	/** serialVersionUID */
	private static final long serialVersionUID = -6813466520941389466L;

	/**
	 * @param message the message
	 */
	public StreamingServiceException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public StreamingServiceException(String message, Throwable cause) {
		// The cause is kept, so the plugin or state transition failure behind a stream error stays
		// traceable.
		super(message, cause);
	}
}
