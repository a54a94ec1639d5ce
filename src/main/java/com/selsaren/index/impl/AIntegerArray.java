package com.selsaren.index.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IIntegerArray;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Integer array stored in chunks of {@link #CHUNK_SIZE} values. A chunk may be shared by several
 * arrays (versions of the same multi-version array); it is never written once shared.
 */
public abstract class AIntegerArray implements IIntegerArray, Serializable {

	private static final long serialVersionUID = 1L;

	/** log2 of the chunk size */
	public static final int CHUNK_ORDER = 10;

	/** Number of values of a chunk */
	public static final int CHUNK_SIZE = 1 << CHUNK_ORDER;

	/** The value of the positions never written */
	public static final int EMPTY_VALUE = Integer.MAX_VALUE;

	/** The chunks; a null chunk holds only empty values */
	protected int[][] chunks;

	/** One more than the last position written */
	protected int size;

	/**
	 * @param chunks the chunks
	 * @param size one more than the last position written
	 */
	protected AIntegerArray(int[][] chunks, int size) {
		this.chunks = chunks;
		this.size = size;
	}

	/**
	 * @return a new chunk of empty values
	 */
	protected static int[] emptyChunk() {
		final int[] chunk = new int[CHUNK_SIZE];
		Arrays.fill(chunk, EMPTY_VALUE);
		return chunk;
	}

	@Override
	public int getEmptyValue() {
		return EMPTY_VALUE;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int getValue(int position) {
		// The field is read once, so the bound check and the read use the same chunks even if the
		// field is replaced meanwhile.
		final int[][] chunks = this.chunks;
		// Position 2500 is in chunk 2 (2500 >>> 10), at offset 452 (2500 & 1023).
		final int c = position >>> CHUNK_ORDER;
		// Positions past the chunks or in a null chunk read as empty, with nothing allocated.
		if (c >= chunks.length || chunks[c] == null) {
			return EMPTY_VALUE;
		}
		return chunks[c][position & (CHUNK_SIZE - 1)];
	}

	@Override
	public void transferValues(int[] positions, int[] values, int length) {
		for (int i = 0; i < length; ++i) {
			values[i] = getValue(positions[i]);
		}
	}

	/**
	 * The positions that hold a value in some version, from the oldest one to the latest one.
	 *
	 * @param oldest the oldest version
	 * @param latest the latest version, reached from the oldest one by the transitions
	 * @return the bitmap of those positions
	 */
	public static ChunkedBitmap extractValidIndexes(ISquashableIntegerArrayVersion oldest, ISquashableIntegerArrayVersion latest) {
		final ChunkedBitmap valid = new ChunkedBitmap(Math.max(64, latest.size()));
		ISquashableIntegerArrayVersion v = oldest;
		while (v != null) {
			final int empty = v.getEmptyValue();
			for (int p = 0, n = v.size(); p < n; ++p) {
				// Each version is compared with its own empty value.
				if (v.getValue(p) != empty) {
					valid.set(p);
				}
			}
			// The walk stops at latest even when transitions go further; if latest is never
			// reached, it ends at a version without transition.
			if (v == latest) {
				break;
			}
			v = v.getTransition() == null ? null : v.getTransition().getVersion();
		}
		return valid;
	}
}
