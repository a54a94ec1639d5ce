/*
 * Reverses the block format written by ACompressor, reading blocks until the stream ends. Each
 * block's two header sizes drive the loop: the original size says when to stop, and the compressed
 * size is checked against the bytes actually consumed. Flag masks are read from bit 31 down.
 * Literals are copied as they are, and back references are copied from an 8192-byte ring buffer of
 * recent output. Each byte is written to dataOut as soon as it is produced.
 */
package com.syvirel.biz.xmla.compression.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public class Decompressor {

	/**
	 * Entry i keeps only byte i when little-endian bytes are assembled.
	 */
	public static long[] mask = { 0xffL, 0xff00L, 0xff0000L, 0xff000000L };

	/** Size of the history window: back-reference offsets are encoded on 13 bits. */
	private static final int WINDOW_SIZE = LZFMatcher.MAX_OFF;

	/**
	 * The window is a power of two, so masking with 8191 wraps positions into the ring buffer.
	 */
	private static final int WINDOW_MASK = WINDOW_SIZE - 1;

	boolean debug;

	public Decompressor() {
		this.debug=false;
	}

	public Decompressor(boolean debug) {
		this.debug = debug;
	}

	public void decompress(InputStream dataIn, OutputStream dataOut) throws IOException {
		int[] originalAndCompressed = new int[] { 0, 0 };

		// Reads blocks until the end of the stream is reached.
		PushbackInputStream in = new PushbackInputStream(dataIn);
		int next;
		// One byte is peeked to detect the end of the stream and pushed back so the block header
		// is read whole.
		while ((next = in.read()) != -1) {
			in.unread(next);
			int[] originalAndCompressedOfDataBlock = decompressDataBlock(in, dataOut);
			for (int i = 0; i < originalAndCompressed.length; i++) {
				originalAndCompressed[i] += originalAndCompressedOfDataBlock[i];
			}
		}

		if (debug) {
			System.out.println("Final: original size=" + originalAndCompressed[0] + ", compressed size=" + originalAndCompressed[1]
					+ ", percent compression=" + (double) originalAndCompressed[1] / originalAndCompressed[0]);

		}
	}

	public int[] decompressDataBlock(InputStream dataIn, OutputStream dataOut) throws IOException {
		// Both sizes are little-endian; compressedSize covers every mask and item byte after this
		// 8-byte header.
		int originalSize = readInt(dataIn);
		int compressedSize = readInt(dataIn);

		CountingInputStream stream = new CountingInputStream(dataIn);

		if (debug) {
			System.out.println("Starting decompression of a chunk: original size=" + originalSize + ", compressed size=" + compressedSize
					+ ", percent compression=" + (double) compressedSize / originalSize);
		}

		int kindBit = 0;
		int internalIndex = 0;
		boolean haveNibble = false;
		int kind = 0;

		int nibbleValue = 0;

		byte[] bytes = new byte[WINDOW_SIZE];

		while (internalIndex < originalSize) {
			// A new mask is read every 32 items, and its bits are consumed from 31 down to 0.
			if (kindBit == 0) {
				kind = readInt(stream);
				kindBit = 32;
			}

			kindBit--;

			if ((kind & 1 << kindBit) == 0) {
				byte aByte = (byte) stream.read(); // literal byte
				bytes[internalIndex++ & WINDOW_MASK] = aByte;

				dataOut.write(aByte);
				continue;
			} else {
				// The low 3 bits hold the length code and the rest hold the offset, which is the
				// distance minus one.
				int length = readShort(stream);
				int offSet = length >> 3;
				length &= 7;

				// The escape 7 takes its length from a nibble: the first escape reads a new byte
				// and uses its low half, and the next escape uses that byte's high half.
				if (length == 7) {
					if (!haveNibble) {
						haveNibble = true;

						nibbleValue = stream.read();
						length = nibbleValue & 0xF;
					} else {

						length = nibbleValue >> 4;
						haveNibble = false;
					}

					// A nibble of 15 reads a further length byte, and a byte of 0xFF instead reads
					// a two-byte length reduced by 22.
					if (length == 15) {
						length = stream.read();
						if (length == 0xFF) {
							length = readShort(stream) - 22;
						}
						length += 15;
					}

					length += 7;
				}

				length += 3;

				// Because the offset is the distance minus one, it must be below the number of
				// bytes already produced. For example, at position 5 an offset of 4 points to byte
				// 0, and the copy must not run past originalSize.
				if (offSet >= internalIndex || length > originalSize - internalIndex) {
					throw new IOException("Invalid back reference: offset=" + offSet + ", length=" + length + ", position="
							+ internalIndex + ", original size=" + originalSize);
				}

				int outputBufferIndex = 0;
				// Copying one byte at a time lets a reference overlap its own output; offset 0
				// with length 5 repeats the previous byte five times.
				while (length != 0) { // copy the back reference byte by byte
					outputBufferIndex = (internalIndex - offSet - 1) & WINDOW_MASK;
					byte aByte = bytes[outputBufferIndex];
					bytes[internalIndex & WINDOW_MASK] = aByte;
					internalIndex++;
					dataOut.write(aByte);

					length--;
				}
			}
		}

		// consume the trailing mask written when the last one was full
		if (kindBit == 0) {
			readInt(stream);
		}

		// The count includes the trailing mask read above, so it matches the compressor's outPos.
		if (compressedSize != stream.count) {
			throw new IllegalStateException("Expected compressed size: " + compressedSize + ", but was " + stream.count);
		}

		// The order here is original then compressed, the reverse of what ACompressor returns.
		return new int[]{originalSize,compressedSize};

	}

	/**
	 * Keeps reading until 4 bytes are in or the stream ends; any bytes not read stay 0.
	 */
	public static int readInt(InputStream stream) throws IOException {
		byte[] buffer = new byte[4];
		int off = 0;
		while (off < buffer.length) {
			int n = stream.read(buffer, off, buffer.length - off);
			if (n < 0) {
				break;
			}
			off += n;
		}
		return readShortOrInt(buffer);
	}

	public static int readShort(InputStream stream) throws IOException {
		byte[] buffer = new byte[2];
		stream.read(buffer, 0, buffer.length);
		return readShortOrInt(buffer);
	}

	/**
	 * The mask strips sign extension, so byte 0x80 adds 128 rather than -128. For example, bytes
	 * 0x22 0x03 give 802.
	 */
	public static int readShortOrInt(byte[] buffer) {
		int integer = 0;
		for (int i = 0; i < buffer.length; i++) {
			integer += buffer[i] << (8 * i) & mask[i];
		}
		return integer;
	}

	/**
	 * Counts the bytes returned by read(). InputStream's default array read calls read() for each
	 * byte, so readInt and readShort on this stream are counted as well.
	 */
	static class CountingInputStream extends InputStream {
		int count = 0;
		InputStream stream;

		CountingInputStream(InputStream stream) {
			this.stream = stream;
		}

		public int read() throws IOException {
			int read = stream.read();
			if (read != -1)
				count++;
			return read;
		}
	}

}
