package com.selsaren.bitmap.impl;

/**
 * Bitmap of the rows of chunked integer arrays.
 */
public class ChunkedBitmap extends ABitmap {

	private static final long serialVersionUID = 1L;

	/** Creates an empty bitmap */
	public ChunkedBitmap() {
		// Same default as the other bitmaps: 64 bits before the first growth.
		this(64);
	}

	/**
	 * @param capacity number of bits held before the first growth
	 */
	public ChunkedBitmap(long capacity) {
		super(capacity);
	}

	@Override
	protected ChunkedBitmap create() {
		return new ChunkedBitmap();
	}

	@Override
	public ChunkedBitmap and(com.selsaren.bitmap.IBitmap other) {
		// The cast narrows the inherited result to this class. It throws ClassCastException if the
		// base returns another bitmap type.
		return (ChunkedBitmap) super.and(other);
	}

	@Override
	public ChunkedBitmap or(com.selsaren.bitmap.IBitmap other) {
		return (ChunkedBitmap) super.or(other);
	}

	@Override
	public ChunkedBitmap clone() {
		return (ChunkedBitmap) super.clone();
	}
}
