package com.selsaren.index;

/**
 * An array of ints read by position. Positions never written hold the empty value.
 */
public interface IIntegerArray {

	/**
	 * @return the value of the positions never written
	 */
	int getEmptyValue();

	/**
	 * @return one more than the last position written
	 */
	int size();

	/**
	 * @param position a position
	 * @return its value, the empty value when never written
	 */
	int getValue(int position);

	/**
	 * Reads the values of several positions.
	 *
	 * @param positions the positions
	 * @param values receives the value of each position
	 * @param length number of positions read
	 */
	void transferValues(int[] positions, int[] values, int length);

}
