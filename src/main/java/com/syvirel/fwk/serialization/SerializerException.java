package com.syvirel.fwk.serialization;

import com.syvirel.fwk.QuartetException;

/**
 * Failure of a serialization or deserialization.
 */
public class SerializerException extends QuartetException {

	private static final long serialVersionUID = -1571406620573263432L;

	public SerializerException(String message) {
		super(message);
	}

	public SerializerException(String message, Throwable cause) {
		super(message, cause);
	}

	public SerializerException(Throwable cause) {
		super(cause);
	}

}
