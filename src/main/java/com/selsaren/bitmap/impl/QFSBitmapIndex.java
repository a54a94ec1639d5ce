package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;

/**
 * Bitmap index made of {@link QFSBitmap}s.
 */
public class QFSBitmapIndex extends ABitmapIndex {

	private static final long serialVersionUID = 1L;

	/**
	 * @param levels number of coordinates of the points
	 */
	public QFSBitmapIndex(int levels) {
		super(levels);
	}

	@Override
	protected QFSBitmap createBitmap() {
		return new QFSBitmap();
	}

	@Override
	protected QFSBitmap getBitmap(int level, int value) {
		return (QFSBitmap) super.getBitmap(level, value);
	}

	@Override
	protected QFSBitmap getOrCreateBitmap(int level, int value) {
		return (QFSBitmap) super.getOrCreateBitmap(level, value);
	}

	@Override
	protected IBitmap[] newBitmapArray(int length) {
		// The element type is QFSBitmap, so storing any other IBitmap in this array throws
		// ArrayStoreException.
		return new QFSBitmap[length];
	}

	@Override
	protected IBitmap adapt(IBitmap filter) {
		// A QFSBitmap filter is returned as it is, not copied. Any other type is copied by or-ing
		// it into an empty QFSBitmap.
		if (filter instanceof QFSBitmap) {
			return filter;
		}
		final QFSBitmap copy = new QFSBitmap();
		copy.orInPlace(filter);
		return copy;
	}
}
