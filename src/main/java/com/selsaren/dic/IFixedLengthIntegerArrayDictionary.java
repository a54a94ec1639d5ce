package com.selsaren.dic;

/**
 * A dictionary of integer arrays that all have the same length.
 */
public interface IFixedLengthIntegerArrayDictionary extends IWritableIntegerArrayDictionary {

	/**
	 * @return the number of coordinates of every point
	 */
	int getPointLength();

	/**
	 * Every point has {@link #getPointLength()} coordinates.
	 */
	@Override
	default int readLength(int pointPosition) {
		// Every position has the same length, so the position is not used here.
		return getPointLength();
	}

	@Override
	IFixedLengthIntegerArrayDictionary clone();

}
