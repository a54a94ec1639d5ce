package com.syvirel.pivot.mdx;

/**
 * 
 * Exception thrown in case a cube reference can not be done due to unknown cube.
 * 
 */
public class UnknownMdxCubeException extends MdxException {

	/**
	 * Serialisation version
	 */
	private static final long serialVersionUID = -5473616382291323609L;

	/**
	 * Being a subclass of MdxException, this can be caught by any handler for general MDX errors.
	 */
	public UnknownMdxCubeException() {
		super();
	}

	/**
	 * Message comes from the resource bundle and key, with parameters such as the unknown cube
	 * name filling its placeholders.
	 */
	public UnknownMdxCubeException(String rb, String messageKey,
			Object... parameters) {
		super(rb, messageKey, parameters);
	}

	public UnknownMdxCubeException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnknownMdxCubeException(String message) {
		super(message);
	}

	public UnknownMdxCubeException(Throwable cause, String rb,
			String messageKey, Object... parameters) {
		super(cause, rb, messageKey, parameters);
	}

	public UnknownMdxCubeException(Throwable cause) {
		super(cause);
	}

}
