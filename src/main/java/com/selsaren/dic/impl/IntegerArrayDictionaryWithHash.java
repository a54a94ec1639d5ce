package com.selsaren.dic.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;

/**
 * Dictionary of integer arrays of one fixed length, with their hash codes kept beside them.
 */
public class IntegerArrayDictionaryWithHash extends IntegerArrayDictionary implements IFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** Number of coordinates of every point */
	protected final int pointLength;

	/**
	 * @param pointLength number of coordinates of every point
	 */
	public IntegerArrayDictionaryWithHash(int pointLength) {
		this(pointLength, DEFAULT_CAPACITY);
	}

	/**
	 * @param pointLength number of coordinates of every point
	 * @param initialCapacity number of points held before the first growth
	 */
	public IntegerArrayDictionaryWithHash(int pointLength, int initialCapacity) {
		// The capacity is at least one, even when zero or less is asked.
		super(Math.max(1, initialCapacity));
		this.pointLength = pointLength;
	}

	@Override
	public int getPointLength() {
		return pointLength;
	}

	@Override
	public int readLength(int pointPosition) {
		// Every mapped point must have pointLength coordinates: the length is answered without
		// reading the array.
		return pointLength;
	}

	@Override
	public IntegerArrayDictionaryWithHash clone() {
		// The copy keeps the same point length.
		return copyInto(new IntegerArrayDictionaryWithHash(pointLength, Math.max(1, size())));
	}
}
