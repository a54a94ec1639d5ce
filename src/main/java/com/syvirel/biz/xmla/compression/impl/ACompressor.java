/*
 * Splits the input into blocks sized from the subclass maximum and compresses each block with a
 * matcher supplied by the subclass. Each block is written as an 8-byte header followed by a body.
 * The header holds the original size and the compressed size, both little-endian. The body
 * interleaves 32-bit flag masks with items, where a set flag marks a back reference and a clear
 * flag marks a literal byte. A back reference packs its length code in the low 3 bits and its
 * offset above them in two bytes, and longer lengths continue in shared nibbles and an extra byte.
 * Totals are logged, and a block that does not shrink throws.
 */
package com.syvirel.biz.xmla.compression.impl;

import com.syvirel.biz.xmla.compression.IBackwardMatcher;
import com.syvirel.biz.xmla.compression.ICompressor;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ACompressor implements ICompressor {

	public final static int MIN_DATA_BLOCK = 1000;

	public final static int MAX_KINDBIT = 32;

	protected final Logger logger;

	public ACompressor(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Block sizes are planned from available(), so only the bytes that the stream reports up front
	 * are compressed.
	 */
	public void compress(InputStream dataIn, OutputStream dataOut) throws IOException {
		int[] compressedAndOriginalSizes = new int[] { 0, 0 };
		byte[] in = null;

		int[] dataBlocks = calculateDataBlocks(dataIn.available());

		for (int j = 0; j < dataBlocks.length; j++) {
			in = new byte[dataBlocks[j]];
			dataIn.read(in, 0, in.length);
			InputStream subIn = new ByteArrayInputStream(in);

			int[] compressedAndOriginalSizesOfBlock = compressDataBlock(subIn, dataOut);
			for (int i = 0; i < compressedAndOriginalSizesOfBlock.length; i++) {
				compressedAndOriginalSizes[i] += compressedAndOriginalSizesOfBlock[i];
			}

			// The ratio is compressed over original, for example 0.9 for 900 bytes out of 1000. An
			// empty input gives 4 mask bytes over 0 original bytes, an infinite ratio, so it
			// throws too.
			double percentCompression = (double) compressedAndOriginalSizesOfBlock[0]
					/ compressedAndOriginalSizesOfBlock[1];
			logger.log(Level.FINE, "Compressing chunk: original size=" + compressedAndOriginalSizesOfBlock[1] + ", compressed size=" + compressedAndOriginalSizesOfBlock[0] + ", percent compression=" + percentCompression * 100);
			if (percentCompression >= 1d) {
				throw new QuartetRuntimeException("The compression rate is " + percentCompression +
						" and has to be smaller than one");
			}
		}

		logger.log(Level.FINE, "Total compression: original size=" + compressedAndOriginalSizes[1] + ", compressed size=" + compressedAndOriginalSizes[0] + ", percent compression=" + (double) compressedAndOriginalSizes[0] / compressedAndOriginalSizes[1] * 100);
	}

	/**
	 * Inputs of 1000 bytes or less form one block. Larger inputs are cut into blocks of the
	 * maximum size, and the remainder becomes a separate last block only when it exceeds
	 * MIN_DATA_BLOCK. For example, with a maximum of 8000, an input of 17500 bytes gives {8000,
	 * 8000, 1500}.
	 */
	protected int[] calculateDataBlocks(int size) {
		if (size <= MIN_DATA_BLOCK) {
			return new int[] { size };
		}

		int maxDataBlock = getMaxDataBlockSize();
		int nbIterations = size / maxDataBlock;
		int remains = size % maxDataBlock;
		int[] dataBlockLength = new int[nbIterations + 1];

		if (remains > MIN_DATA_BLOCK) {
			for (int i = 0; i < dataBlockLength.length - 1; i++) {
				dataBlockLength[i] = maxDataBlock;
			}
			dataBlockLength[dataBlockLength.length - 1] = remains;
		} else {
			for (int i = 0; i < dataBlockLength.length - 2; i++) {
				dataBlockLength[i] = maxDataBlock;
			}
			// A remainder of 1000 or less is merged with the last full block and the sum is split
			// in halves. For example, 16500 bytes give remains 500, so toAllocate is 8500 and the
			// result is {8000, 4250, 4250}. An exact multiple such as 16000 gives {8000, 4000,
			// 4000}.
			int toAllocate = maxDataBlock + remains;
			dataBlockLength[dataBlockLength.length - 2] = toAllocate / 2;
			dataBlockLength[dataBlockLength.length - 1] = toAllocate - toAllocate / 2;
		}

		return dataBlockLength;
	}

	/**
	 * Compress a block of data and write its size header followed by the
	 * compressed bytes to the output stream.
	 * 
	 * @param dataIn
	 *            the block of data to compress
	 * @param dataOut
	 *            the stream the compressed block is written to
	 * @return the length of the compressed data and the length of the
	 *         original data
	 */
	protected int[] compressDataBlock(InputStream dataIn, OutputStream dataOut) {
		byte[] in;
		// The whole block is read into one array because the matcher and the back-reference
		// lengths index into it directly.
		try {
			in = new byte[dataIn.available()];
			dataIn.read(in);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}

		int largestChunkLen = in.length;
		// The buffer adds 4 bytes for each started group of 32 input bytes. For example, 1000
		// bytes get (1031 >> 5) * 4 = 128 extra bytes, for 1128 in total.
		int bufferLen = largestChunkLen + ((largestChunkLen + 31) >> 5) * 4; // +3.125%
																				// temporary

		byte[] out = new byte[bufferLen];

		// A new matcher is built for each block, so its hash state only ever refers to positions
		// inside this array.
		IBackwardMatcher matcher = createMatcher(in);

		// kind collects one flag bit per item at position kindBit; bit 0 belongs to the first item
		// of the current mask.
		int kindBit = 0;
		long kind = 0;

		int inPos = 0;
		// Matching stops 4 bytes before the end, and handleTail copies the bytes left over as
		// literals.
		int inEnd = in.length - 4;

		int outPos = 0;
		// maskPos remembers where the current mask goes once its 32 flags are known; its 4 bytes
		// are reserved before any item.
		int maskPos = outPos;

		outPos += 4; // maskSpace

		// Two references that need a length nibble share one byte. The first takes the low nibble
		// of a new byte, and the next fills the high nibble of that same byte, which may already
		// lie several bytes back.
		boolean haveNibble = false;

		long nibbleValue = 0;
		int nibblePos = 0; // fix 4bit nibble size

		while (inPos < inEnd) {
			// A non-null result carries the offset in its high 32 bits and the match length in its
			// low 32 bits.
			Long deltaLength = matcher.matchFrom(inPos);

			// The mask is flushed before a 33rd item. Reversing the bits moves the first item's
			// flag to bit 31, which is the first bit Decompressor tests, and the mask is then
			// written little-endian.
			if (kindBit == 32) {
				kind = Integer.reverse((int) kind);

				out[maskPos + 0] = (byte) kind;
				out[maskPos + 1] = (byte) (kind >>> 8);
				out[maskPos + 2] = (byte) (kind >>> 16);
				out[maskPos + 3] = (byte) (kind >>> 24);
				kindBit = 0;
				kind = 0;
				maskPos = outPos;
				outPos += 4; // reserve space
			}

			if (deltaLength == null) {
				out[outPos++] = in[inPos++]; // literal byte
			} else {
				// init
				int len = deltaLength.intValue();
				int off = (int) (deltaLength >> 32);
				// Matches are at least 3 bytes long, so only the excess over 3 is encoded.
				len -= 3;
				// The short form covers lengths 3 to 9. For example, length 5 with offset 100
				// gives 2 | 800 = 802, written as bytes 0x22 0x03.
				if (len < 7) {
					int lengthOffSet = len | (off << 3);
					kind |= 1 << kindBit;
					out[outPos++] = (byte) (lengthOffSet);
					out[outPos++] = (byte) (lengthOffSet >>> 8);
				} else {
					len -= 7; // longer lengths continue in a shared nibble byte
					// Lengths 10 to 24 store 7 as an escape in the low bits and the rest in a
					// nibble. For example, length 15 gives 15 - 3 - 7 = 5 in the nibble.
					if (len < 15) {
						int lengthOffSet = 7 | (off << 3);
						kind |= 1 << kindBit;
						out[outPos++] = (byte) lengthOffSet;
						out[outPos++] = (byte) (lengthOffSet >>> 8);
						if (!haveNibble) {
							nibblePos = outPos;
							nibbleValue = len;
							out[outPos++] = (byte) nibbleValue;
						} else {
							nibbleValue |= (long) len << 4;
							out[nibblePos] = (byte) nibbleValue;
						}
						haveNibble = !haveNibble;
					} else {
						// Longer matches store a nibble of 15 followed by an extra byte. For
						// example, length 40 gives 40 - 3 - 7 - 15 = 15 in that byte, and
						// Decompressor rebuilds it as 15 + 15 + 7 + 3.
						len -= 15;
						if (len < 255) {
							int lengthOffSet = 7 | (off << 3);
							kind |= 1 << kindBit;

							out[outPos++] = (byte) lengthOffSet;
							out[outPos++] = (byte) (lengthOffSet >>> 8);
							if (!haveNibble) {
								nibblePos = outPos;
								nibbleValue = 15;
								out[outPos++] = (byte) nibbleValue;
							} else {

								nibbleValue |= 15L << 4;
								out[nibblePos] = (byte) nibbleValue;
							}
						}
						haveNibble = !haveNibble;

						out[outPos++] = (byte) len;

					}
				}
				// The input advances past the whole match; the matcher has already hashed the
				// positions it needs.
				inPos += deltaLength.intValue();
			}
			// Every item, literal or reference, uses exactly one flag bit.
			kindBit++;

		}

		// The tail receives the full block length, so the 4 bytes held back from matching are
		// emitted here.
		return handleTail(in, inPos, inEnd + 4, out, outPos, kindBit, maskPos, kind, dataOut);
	}

	/**
	 * Returns the matcher for one block's bytes, with matchFrom called on increasing positions.
	 */
	public abstract IBackwardMatcher createMatcher(byte[] in);

	/**
	 * Flushes a full mask, copies the remaining bytes as literals with clear flags, and pads and
	 * writes the last mask. It then writes the header and the body to dataOut and returns
	 * {compressed size, original size}.
	 */
	protected int[] handleTail(byte[] in, int inPos, int inEnd, byte[] out, int outPos, int kindBit, int maskPos, long kind,
			OutputStream dataOut) {
		if (kindBit == 32) {
			kind = Integer.reverse((int) kind);
			out[maskPos + 0] = (byte) kind;
			out[maskPos + 1] = (byte) (kind >>> 8);
			out[maskPos + 2] = (byte) (kind >>> 16);
			out[maskPos + 3] = (byte) (kind >>> 24);
			kindBit = 0;
			kind = 0;
			maskPos = outPos;
			outPos += 4; // reserve space
		}

		while (inPos < inEnd) {
			out[outPos++] = in[inPos++]; // literal byte
			// check if queue is full
			if (++kindBit == 32) {
				kind = Integer.reverse((int) kind);
				out[maskPos + 0] = (byte) kind;
				out[maskPos + 1] = (byte) (kind >>> 8);
				out[maskPos + 2] = (byte) (kind >>> 16);
				out[maskPos + 3] = (byte) (kind >>> 24);
				kindBit = 0;
				kind = 0;
				maskPos = outPos;
				outPos += 4; // reserve space
			}
		}

		// fill the unused bits of the last mask, then write it

		for (int i = kindBit; i < 32; i++) {
			kind |= 1 << i;
		}

		kind = Integer.reverse((int) kind);

		out[maskPos + 0] = (byte) kind;
		out[maskPos + 1] = (byte) (kind >>> 8);
		out[maskPos + 2] = (byte) (kind >>> 16);
		out[maskPos + 3] = (byte) (kind >>> 24);

		try {
			byte[] result = new byte[8];

			// inPos now equals the block length, so it is stored as the original size, followed by
			// outPos as the compressed size.
			result[0] = (byte) inPos;
			result[1] = (byte) (inPos >>> 8);
			result[2] = (byte) (inPos >>> 16);
			result[3] = (byte) (inPos >>> 24);

			result[4] = (byte) outPos;
			result[5] = (byte) (outPos >>> 8);
			result[6] = (byte) (outPos >>> 16);
			result[7] = (byte) (outPos >>> 24);

			dataOut.write(result, 0, result.length);
			dataOut.write(out, 0, outPos);

		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
		// The compressed size comes first here, which is the index order that compress() sums and
		// logs.
		return new int[] { outPos, inEnd };
	}

}
