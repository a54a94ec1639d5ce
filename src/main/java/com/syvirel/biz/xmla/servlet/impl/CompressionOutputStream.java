package com.syvirel.biz.xmla.servlet.impl;

import com.syvirel.biz.xmla.compression.ICompressor;
import com.syvirel.biz.xmla.compression.impl.LZFCompressor;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Output stream that compresses what is written to it in the XMLA compressed format (blocks of
 * back references, see {@link ICompressor}). The bytes are gathered in memory, within a size
 * limit, and compressed into the underlying stream when the stream is closed.
 */
public class CompressionOutputStream extends FilterOutputStream {

	/** The bytes waiting for compression */
	protected final SizeLimitedByteArrayOutputStream buffer;

	/** The compressor */
	protected final ICompressor compressor;

	/** Whether the stream is closed */
	protected boolean closed = false;

	/**
	 * Constructor
	 * 
	 * @param out the stream that receives the compressed bytes
	 * @param limit the largest number of bytes that may be written before compression
	 * @param logger the logger of the compression statistics
	 */
	public CompressionOutputStream(OutputStream out, int limit, Logger logger) {
		super(out);
		// Everything stays in memory until close. A write past the limit throws
		// IllegalStateException from the buffer, not IOException.
		this.buffer = new SizeLimitedByteArrayOutputStream(limit);
		this.compressor = new LZFCompressor(logger);
	}

	@Override
	public void write(int b) throws IOException {
		ensureOpen();
		buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		buffer.write(b, off, len);
	}

	/**
	 * Does nothing: the bytes can only be compressed once they are all written.
	 */
	@Override
	public void flush() throws IOException {
	}

	/**
	 * Compresses the written bytes into the underlying stream, then closes it.
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		// Set before compressing, so a failed compression is not retried by a second close, and
		// later writes fail.
		closed = true;
		try {
			// An empty stream writes no compressed data at all.
			if (buffer.size() > 0) {
				compressor.compress(new ByteArrayInputStream(buffer.toByteArray()), out);
			}
			out.flush();
		} finally {
			// The underlying stream is closed even when compression or flushing fails.
			out.close();
		}
	}

	private void ensureOpen() throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
	}

}
