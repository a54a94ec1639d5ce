package com.selsaren.dic.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;

import java.util.Arrays;

/**
 * Dictionary of integer arrays of one fixed length whose coordinates are copied into one column
 * per coordinate index, each column made of chunks of a fixed number of rows.
 */
public class ColumnarIntegerArrayDictionary extends AIntegerArrayDictionary implements IFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** Default number of rows of a chunk */
	public static final int DEFAULT_CHUNK_SIZE = 1024;

	/** Number of coordinates of every point */
	protected final int pointLength;

	/** Number of rows of a chunk */
	protected final int chunkSize;

	/** True when the columns live on the heap */
	protected final boolean onHeap;

	/** The columns: columns[chunk][coordinate][row in chunk] */
	protected int[][][] chunks;

	/**
	 * @param pointLength number of coordinates of every point
	 * @param onHeap true when the columns live on the heap
	 */
	public ColumnarIntegerArrayDictionary(int pointLength, boolean onHeap) {
		this(pointLength, DEFAULT_CHUNK_SIZE, true, onHeap);
	}

	/**
	 * @param pointLength number of coordinates of every point
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true for points kept as plain references
	 * @param onHeap true when the columns live on the heap
	 */
	public ColumnarIntegerArrayDictionary(int pointLength, int chunkSize, boolean isTransient, boolean onHeap) {
		super(isTransient, chunkSize);
		this.pointLength = pointLength;
		this.chunkSize = chunkSize;
		this.onHeap = onHeap;
	}

	@Override
	protected void initPoints(int capacity) {
		this.chunks = new int[0][][];
	}

	@Override
	protected void expandPoints(int capacity) {
		final int chunkCount = (int) (((long) capacity + chunkSize - 1) / chunkSize);
		if (chunkCount > chunks.length) {
			this.chunks = Arrays.copyOf(chunks, chunkCount);
		}
	}

	@Override
	protected int pointCapacity() {
		return Integer.MAX_VALUE;
	}

	@Override
	protected boolean storePoint(int position, int[] point) {
		final int ch = position / chunkSize;
		if (ch >= chunks.length) {
			expandPoints(position + 1);
		}
		int[][] chunk = chunks[ch];
		if (chunk == null) {
			chunk = new int[pointLength][chunkSize];
			chunks[ch] = chunk;
		}
		final int row = position % chunkSize;
		for (int c = 0; c < pointLength; ++c) {
			chunk[c][row] = point[c];
		}
		return false;
	}

	@Override
	public int getPointLength() {
		return pointLength;
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return chunks[pointPosition / chunkSize][coordinateIndex][pointPosition % chunkSize];
	}

	@Override
	public ColumnarIntegerArrayDictionary clone() {
		return copyInto(new ColumnarIntegerArrayDictionary(pointLength, chunkSize, isTransient, onHeap));
	}

	/**
	 * Copies the points whose position is set in the bitmap, in position order: the n-th point
	 * kept gets position n in the copy.
	 *
	 * @param kept positions of the points to keep
	 * @return the new dictionary
	 */
	public ColumnarIntegerArrayDictionary clone(IBitmap kept) {
		final ColumnarIntegerArrayDictionary copy = new ColumnarIntegerArrayDictionary(pointLength, chunkSize, isTransient, onHeap);
		final int[] buffer = new int[pointLength];
		for (int p = 0, n = size(); p < n; ++p) {
			if (kept.get(p)) {
				transferCoordinates(p, buffer);
				copy.map(buffer.clone());
			}
		}
		return copy;
	}
}
