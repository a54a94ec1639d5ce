package com.selsaren.dic;

/**
 * A dictionary of integer arrays that all have the same length.
 */
public interface IFixedLengthIntegerArrayDictionary extends IWritableIntegerArrayDictionary {

	/**
	 * @return the number of coordinates of every point
	 */
	int getPointLength();

	@Override
	IFixedLengthIntegerArrayDictionary clone();

}
