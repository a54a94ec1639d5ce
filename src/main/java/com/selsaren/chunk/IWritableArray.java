package com.selsaren.chunk;

/**
 * An array whose capacity can grow.
 */
public interface IWritableArray extends IArray {

	/**
	 * @return the number of rows the array holds
	 */
	int getCapacity();

	/**
	 * Grows the array to hold at least the given number of rows.
	 *
	 * @param minimumLength number of rows
	 * @return the new capacity
	 */
	int ensureCapacity(int minimumLength);

	/**
	 * Grows the array, at least doubling its capacity, when it holds fewer rows than asked.
	 *
	 * @param minimumLength number of rows
	 * @return the new capacity
	 */
	int growCapacity(int minimumLength);

}
