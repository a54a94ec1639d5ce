package com.syvirel.biz.xmla.servlet.impl;

import java.io.ByteArrayOutputStream;

/**
 * Byte array output stream that refuses to grow beyond a size limit, so that a reply too large
 * for the memory fails instead of exhausting it.
 */
public class SizeLimitedByteArrayOutputStream extends ByteArrayOutputStream {

	/** The largest number of bytes the stream may hold */
	protected final int limit;

	/**
	 * Constructor
	 * 
	 * @param limit the largest number of bytes the stream may hold
	 */
	public SizeLimitedByteArrayOutputStream(int limit) {
		// The initial buffer holds at most 8192 bytes and grows on demand. A negative limit gives
		// an empty buffer, and every write then fails, even one of zero bytes.
		super(Math.max(0, Math.min(limit, 8192)));
		this.limit = limit;
	}

	/**
	 * @return the largest number of bytes the stream may hold
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * @throws IllegalStateException when the byte would exceed the limit
	 */
	@Override
	public synchronized void write(int b) {
		checkSize(1);
		super.write(b);
	}

	/**
	 * @throws IllegalStateException when the bytes would exceed the limit
	 */
	@Override
	public synchronized void write(byte[] b, int off, int len) {
		checkSize(len);
		super.write(b, off, len);
	}

	/**
	 * Checks that adding the given number of bytes keeps the stream within its limit.
	 */
	protected void checkSize(int added) {
		// Widened to long so that count plus a large len cannot overflow int and slip under the
		// limit. For example, 2,000,000,000 plus 500,000,000 would wrap to a negative int.
		if ((long) count + added > limit) {
			throw new IllegalStateException("The XMLA reply exceeds its size limit of " + limit + " bytes");
		}
	}

}
