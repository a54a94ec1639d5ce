package com.selsaren.dic;

import java.io.Serializable;

/**
 * A list of points, each an array of integer coordinates, read by position.
 */
public interface IPointList extends Serializable {

	/**
	 * @return the number of points
	 */
	int size();

	/**
	 * @param pointPosition position of a point
	 * @return the number of coordinates of that point
	 */
	int readLength(int pointPosition);

	/**
	 * @param pointPosition position of a point
	 * @param coordinateIndex index of a coordinate
	 * @return the coordinate of the point
	 */
	int readCoordinate(int pointPosition, int coordinateIndex);

	/**
	 * @param pointPosition position of a point
	 * @return the coordinates of the point, in an array the caller may keep
	 */
	int[] readCoordinates(int pointPosition);

	/**
	 * Copies all the coordinates of a point into the given buffer.
	 *
	 * @param pointPosition position of a point
	 * @param coordinates buffer of the point length
	 */
	void transferCoordinates(int pointPosition, int[] coordinates);

	/**
	 * Copies the coordinates whose indexes are listed by the filter, in filter order: the
	 * coordinate filter[f] goes at index f of the buffer.
	 *
	 * @param pointPosition position of a point
	 * @param filter indexes of the coordinates to copy
	 * @param coordinates buffer of the filter length
	 */
	void transferCoordinates(int pointPosition, int[] filter, int[] coordinates);

}
