package com.syvirel.biz.xmla.compression.impl;

import com.syvirel.biz.xmla.compression.IBackwardMatcher;

public class LZFMatcher implements IBackwardMatcher {

	public static long[] mask = { 0xffL, 0xff00L, 0xff0000L, 0xff000000L };

	protected static final int MIN_HASH_SIZE = 256;
	protected static final int MAX_HASH_SIZE = 16384;
	/**
	 * Offsets fit in 13 bits, giving an 8192-byte window.
	 */
	protected static final int MAX_OFF = 1 << 13;
	/**
	 * Longest match: 264 bytes.
	 */
	public static final int MAX_REF = (1 << 8) + (1 << 3);

	/** Last byte array to be compressed. */
	protected byte[] in;
	int[] hashTableOfTriplets;

	protected int hashModulo;


	/** Constructor. Initialize the hash table of triplets.*/
	public LZFMatcher(byte[] in) {
		this.in = in;
		int largestChunkLen = in.length;

		int suggestedHashLen = calcHashLen(largestChunkLen);
		hashTableOfTriplets = new int[suggestedHashLen];
		hashModulo = hashTableOfTriplets.length - 1;

	}

	/**
	 * Mask of the lower 24 bits.
	 */
	protected final int MASK = (1 << 24) - 1;

	/** Read 3 bytes as a little-endian integer. */
	public final int read3Bytes(byte[] src, int srcIndex) {
		int integer = 0;
		for (int i = 0; i < 3; i++) {
			integer += src[srcIndex + i] << (8 * i) & mask[i];
		}
		return integer;
	}


	/**
	 * Calculate the size of the hash array for the chunk: a power of two
	 * between MIN_HASH_SIZE and MAX_HASH_SIZE.
	 */
	protected static int calcHashLen(int chunkSize) {
		// The table targets twice the chunk size, e.g. chunk 300 gives 1024, and is capped at
		// 16384.
		chunkSize += chunkSize;
		if (chunkSize >= MAX_HASH_SIZE) {
			return MAX_HASH_SIZE;
		} else {
			int hashLen;
			// Doubling from 256 keeps the length a power of two, so length - 1 is a valid bit
			// mask.
			for (hashLen = MIN_HASH_SIZE; hashLen < chunkSize; hashLen += hashLen)
				;
			return hashLen;
		}
	}

	protected final int hash(int intToHash, int hashModulo) {
		// multiply by 57321 to spread the hash values
		return ((intToHash * 57321) >> 9) & hashModulo;
	}

	@Override
	public Long matchFrom(int inPos) {
		long length = -1;
		long distance = -1;

		int seen = read3Bytes(in, inPos);
		int hash = hash(seen, hashTableOfTriplets.length - 1);
		int ref = hashTableOfTriplets[hash];

		// The slot always takes the current position, so only the latest occurrence of each hash
		// is remembered.
		hashTableOfTriplets[hash] = inPos;

		// The candidate must lie before inPos within MAX_OFF and have the same three bytes, since
		// hash collisions are possible.
		if (!((ref < inPos) && (ref >= 0) && (distance = (inPos - ref)) <= MAX_OFF) || read3Bytes(in, ref) != seen) {
			return null;
		}

		// Caps the match so it ends before the last 4 bytes that the compressor reserves as
		// literals.
		int maxLen = in.length - 4 - inPos + 2;
		if (maxLen > MAX_REF)
			maxLen = MAX_REF;

		int len = 3;
		while ((len < maxLen) && in[ref + len] == in[inPos + len])
			len++;

		// Stored offset is distance minus one, so a distance of 1 encodes as 0.
		distance -= 1;
		inPos += len - 2;

		// The last two positions of the match are hashed too, so later matches can refer to them.
		hash = hash(read3Bytes(in, inPos), hashModulo);
		hashTableOfTriplets[hash] = inPos;
		inPos++;
		hash = hash(read3Bytes(in, inPos), hashModulo);
		hashTableOfTriplets[hash] = inPos;
		inPos++;

		length = len;

		// offset in the high 32 bits, match length in the low 32 bits
		return (distance << 32) | (int) length;
	}
	
}
