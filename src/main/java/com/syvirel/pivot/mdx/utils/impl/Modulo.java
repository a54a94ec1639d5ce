package com.syvirel.pivot.mdx.utils.impl;

/**
 * Turns a flat ordinal into positions on several axes, the first axis moving fastest: with sizes
 * {3, 2}, ordinal 4 is position 1 on the first axis and 1 on the second.
 */
public class Modulo {

	/** Sizes of the axes. */
	protected final int[] sizes;

	protected Modulo(int[] sizes) {
		// The sizes are cloned, so later changes to the caller's array do not alter this modulo.
		this.sizes = sizes.clone();
	}

	/**
	 * @param sizes the sizes of the axes, the fastest first
	 * @return the modulo of those sizes
	 */
	public static Modulo create(int[] sizes) {
		return new Modulo(sizes);
	}

	/**
	 * Writes into pos the position on each axis of the ordinal; pos may be longer than the
	 * number of axes, its other slots are left as they are.
	 *
	 * @param ordinal a flat ordinal
	 * @param pos receives the positions
	 */
	public void computePos(int ordinal, int[] pos) {
		int rest = ordinal;
		for (int i = 0; i < sizes.length; i++) {
			// A zero size stops the loop before dividing by zero, and leaves this slot and all
			// later ones unchanged.
			if (sizes[i] == 0) {
				return;
			}
			pos[i] = rest % sizes[i];
			rest /= sizes[i];
		}
	}

}
