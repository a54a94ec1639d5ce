package com.syvirel.pivot.mdx;

/**
 * An {@link MdxException} carried where no checked exception can be thrown.
 */
public class MdxRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 6052178153271954312L;

	public MdxRuntimeException(MdxException cause) {
		// The message of the MDX exception is reused, and the exception stays reachable as the
		// cause.
		super(cause.getMessage(), cause);
	}

}
