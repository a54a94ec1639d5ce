package com.selsaren.bitmap.impl;

/**
 * Bitmap of the bitmap index and of the bitmap aggregate provider.
 */
public class QFSBitmap extends ABitmap {

	private static final long serialVersionUID = 1L;

	/** Creates an empty bitmap */
	public QFSBitmap() {
		// Same default as the other bitmaps: 64 bits before the first growth.
		this(64);
	}

	/**
	 * @param capacity number of bits held before the first growth
	 */
	public QFSBitmap(long capacity) {
		super(capacity);
	}

	@Override
	protected QFSBitmap create() {
		return new QFSBitmap();
	}

	@Override
	public QFSBitmap and(com.selsaren.bitmap.IBitmap other) {
		// The cast narrows the inherited result to this class. It throws ClassCastException if the
		// base returns another bitmap type.
		return (QFSBitmap) super.and(other);
	}

	@Override
	public QFSBitmap or(com.selsaren.bitmap.IBitmap other) {
		return (QFSBitmap) super.or(other);
	}

	@Override
	public QFSBitmap clone() {
		return (QFSBitmap) super.clone();
	}
}
