package com.syvirel.pivot.mdx;

/**
 * Thrown when a result would hold more cells (or positions) than the limit the MDX context sets.
 */
public class MdxTooManyCellsException extends MdxException {

	private static final long serialVersionUID = -2880337460957209017L;

	/**
	 * @param rb the resource bundle of the message
	 * @param messageKey the key of the message
	 * @param parameters the count and the limit
	 */
	public MdxTooManyCellsException(String rb, String messageKey, Object... parameters) {
		// Both constructors only pass their arguments on, so code catching MdxException also
		// catches this one.
		super(rb, messageKey, parameters);
	}

	/**
	 * @param message the message
	 */
	public MdxTooManyCellsException(String message) {
		super(message);
	}

}
