package com.selsaren.bitmap.impl;

/**
 * Bitmap of rows of cell sets and result columns.
 */
public class Bitmap extends ABitmap {

	private static final long serialVersionUID = 1L;

	/** Creates an empty bitmap */
	public Bitmap() {
		// 64 bits, the smallest capacity computeTargetCapacity returns.
		this(64);
	}

	/**
	 * @param capacity number of bits held before the first growth
	 */
	public Bitmap(long capacity) {
		super(capacity);
	}

	/**
	 * @param bitCount a number of bits
	 * @return the capacity, a multiple of 64, a bitmap needs to hold them
	 */
	public static long computeTargetCapacity(long bitCount) {
		// Rounds up to a multiple of 64 and never returns less than 64. For example, 0 gives 64,
		// 64 gives 64, and 65 gives 128.
		return Math.max(64L, (bitCount + 63) & ~63L);
	}

	@Override
	protected Bitmap create() {
		return new Bitmap();
	}

	@Override
	public Bitmap and(com.selsaren.bitmap.IBitmap other) {
		return (Bitmap) super.and(other);
	}

	@Override
	public Bitmap or(com.selsaren.bitmap.IBitmap other) {
		return (Bitmap) super.or(other);
	}

	@Override
	public Bitmap clone() {
		return (Bitmap) super.clone();
	}
}
