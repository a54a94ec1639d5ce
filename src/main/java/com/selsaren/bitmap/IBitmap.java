package com.selsaren.bitmap;

import java.io.Serializable;

/**
 * A set of rows, one bit per row.
 */
public interface IBitmap extends Serializable, Cloneable {

	/**
	 * @param bit a row
	 * @return true when the bit of the row is set
	 */
	boolean get(long bit);

	/**
	 * Sets the bit of a row.
	 *
	 * @param bit a row
	 */
	void set(long bit);

	/**
	 * Clears the bit of a row.
	 *
	 * @param bit a row
	 */
	void clear(long bit);

	/**
	 * @return true when no bit is set
	 */
	boolean isEmpty();

	/**
	 * @return the number of bits set
	 */
	int cardinality();

	/**
	 * Flips the bits of rows 0 .. size-1 and clears the bits beyond.
	 *
	 * @param size number of rows
	 */
	void not(long size);

	/**
	 * @param other a bitmap
	 * @return a new bitmap holding the bits set in both
	 */
	IBitmap and(IBitmap other);

	/**
	 * @param other a bitmap
	 * @return a new bitmap holding the bits set in either
	 */
	IBitmap or(IBitmap other);

	/**
	 * Calls the procedure on each bit set, in increasing order, until it returns false.
	 *
	 * @param procedure the procedure
	 * @return false when the procedure stopped the iteration
	 */
	boolean forEachBit(IMatchProcedure procedure);

	/**
	 * @return a copy of this bitmap
	 */
	IBitmap clone();

}
