package com.syvirel.fwk.util.impl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the same bytes into several output streams.
 */
public class MultipleOutputStream extends OutputStream {

	/**
	 * The varargs array is stored as is, so the streams are the ones passed in, in that order.
	 */
	protected final OutputStream[] streams;

	public MultipleOutputStream(OutputStream... streams) {
		this.streams = streams;
	}

	@Override
	public void write(int b) throws IOException {
		// Streams are written in array order; if one throws, the streams after it do not get this
		// byte.
		for (OutputStream stream : streams) {
			stream.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (OutputStream stream : streams) {
			stream.write(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		for (OutputStream stream : streams) {
			stream.flush();
		}
	}

	/** Closes all the streams, even if closing one of them fails. */
	@Override
	public void close() throws IOException {
		// Every stream gets a close attempt. The first failure is thrown at the end, and later
		// failures are attached to it as suppressed.
		IOException failure = null;
		for (OutputStream stream : streams) {
			try {
				stream.close();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

}
