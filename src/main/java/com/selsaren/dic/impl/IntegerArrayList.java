package com.selsaren.dic.impl;

import com.selsaren.dic.IPointList;

/**
 * {@link IPointList} over an array of points, kept as given.
 */
public class IntegerArrayList implements IPointList {

	private static final long serialVersionUID = 1L;

	/** The points */
	protected final int[][] points;

	/**
	 * @param points the points, not copied
	 */
	public IntegerArrayList(int[][] points) {
		// The array is shared, so changes the caller makes to it show in this list.
		this.points = points;
	}

	@Override
	public int size() {
		return points.length;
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
		// A copy, so the caller cannot change the list through it.
		return points[pointPosition].clone();
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		final int[] point = points[pointPosition];
		System.arraycopy(point, 0, coordinates, 0, point.length);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		final int[] point = points[pointPosition];
		// coordinates[f] takes point[filter[f]]: filter {2, 0} on point {5, 6, 7} gives {7, 5}.
		// coordinates needs at least filter.length slots.
		for (int f = 0, len = filter.length; f < len; ++f) {
			coordinates[f] = point[filter[f]];
		}
	}
}
