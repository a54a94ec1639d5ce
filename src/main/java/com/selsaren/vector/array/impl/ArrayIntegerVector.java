package com.selsaren.vector.array.impl;

import com.selsaren.vector.IVector;

import java.util.Arrays;

/**
 * {@link IVector} of ints backed by an array: changes of the vector are made in that array.
 */
public class ArrayIntegerVector implements IVector {

	/** The components */
	protected final int[] values;

	/**
	 * @param values the components, used (not copied) by the vector
	 */
	public ArrayIntegerVector(int[] values) {
		this.values = values;
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public IVector plus(IVector vector) {
		// Checked before any change, so a failed call leaves the vector untouched.
		if (vector.size() != values.length) {
			throw new IllegalArgumentException("Cannot add a vector of size " + vector.size() + " to a vector of size " + values.length);
		}
		for (int i = 0; i < values.length; i++) {
			// Int addition wraps around on overflow without error.
			values[i] += vector.readInt(i);
		}
		return this;
	}

	@Override
	public int readInt(int index) {
		return values[index];
	}

	@Override
	public int[] toArray() {
		// A copy, unlike the constructor, which keeps the caller's array.
		return values.clone();
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

}
