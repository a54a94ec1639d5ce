package com.selsaren.vector;

/**
 * A fixed-length vector of numbers.
 */
public interface IVector {

	/**
	 * @return the number of components
	 */
	int size();

	/**
	 * Adds the components of another vector of the same size to this one, in place.
	 *
	 * @param vector the vector to add
	 * @return this vector
	 */
	IVector plus(IVector vector);

	/**
	 * @param index the position of a component
	 * @return the component, as an int
	 */
	int readInt(int index);

	/**
	 * @return a copy of the components, as an array of the component type (int[] for integer
	 *         vectors)
	 */
	Object toArray();

}
