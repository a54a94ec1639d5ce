package com.selsaren.dic.impl;

import java.util.Arrays;

/**
 * Dictionary of integer arrays of any length. The arrays are kept as given, so a caller must not
 * change an array once mapped.
 */
public class IntegerArrayDictionary extends AIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** The points, by position */
	protected int[][] points;

	/** Creates an empty dictionary */
	public IntegerArrayDictionary() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * @param initialCapacity number of points held before the first growth
	 */
	public IntegerArrayDictionary(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected void initPoints(int capacity) {
		this.points = new int[capacity][];
	}

	@Override
	protected void expandPoints(int capacity) {
		// Arrays.copyOf keeps the existing references and fills the new slots with null.
		this.points = Arrays.copyOf(points, capacity);
	}

	@Override
	protected int pointCapacity() {
		return points.length;
	}

	@Override
	protected boolean storePoint(int position, int[] point) {
		// The caller's array itself is stored, not a copy, so a later change to it changes the
		// mapped key.
		points[position] = point;
		return true;
	}

	/**
	 * @param position position of a point
	 * @return the array mapped at that position
	 */
	@SuppressWarnings("unchecked")
	public <T> T read(int position) {
		// The caller picks T; any T other than int[] fails with a ClassCastException where the
		// result is assigned.
		return (T) points[position];
	}

	@Override
	public int readLength(int pointPosition) {
		return points[pointPosition].length;
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return points[pointPosition][coordinateIndex];
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		// A copy, so the caller cannot change a mapped point through it.
		return points[pointPosition].clone();
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		final int[] point = points[pointPosition];
		// The whole point is copied: coordinates must be at least as long as the point.
		System.arraycopy(point, 0, coordinates, 0, point.length);
	}

	@Override
	protected boolean equals(int position, int[] point) {
		return Arrays.equals(points[position], point);
	}

	@Override
	public IntegerArrayDictionary clone() {
		// An empty dictionary still asks for a capacity of one, never zero.
		return copyInto(new IntegerArrayDictionary(Math.max(1, size())));
	}
}
