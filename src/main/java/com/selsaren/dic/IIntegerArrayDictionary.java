package com.selsaren.dic;

/**
 * A dictionary of integer arrays: each distinct array (by content) has a dense, stable
 * position.
 */
public interface IIntegerArrayDictionary extends IPointList {

	/**
	 * @param point coordinates of a point
	 * @return the position of the point, -1 when absent
	 */
	int getPosition(int[] point);

	/**
	 * @param pointPosition position of a point
	 * @return the point
	 */
	IPoint readPoint(int pointPosition);

}
