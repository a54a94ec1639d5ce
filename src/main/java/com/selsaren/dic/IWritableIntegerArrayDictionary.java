package com.selsaren.dic;

/**
 * A dictionary of integer arrays new points can be added to.
 */
public interface IWritableIntegerArrayDictionary extends IIntegerArrayDictionary {

	/** Flag of {@link #mapWithFlags(int[])}: the given array was not kept and may be reused */
	long FLAG_REUSABLE_BUFFER = 1L << 34;

	/**
	 * Maps a point: a point already present keeps its position, a new point gets the position
	 * equal to the size before the call.
	 *
	 * @param point coordinates of the point
	 * @return the position of the point
	 */
	int map(int[] point);

	/**
	 * Maps a point and tells whether the given array was kept by the dictionary.
	 *
	 * @param point coordinates of the point
	 * @return the position in the low 32 bits, with {@link #FLAG_REUSABLE_BUFFER} set when the
	 *         array was not kept
	 */
	long mapWithFlags(int[] point);

	/**
	 * @return a copy of this dictionary, that maps independently of it
	 */
	IWritableIntegerArrayDictionary clone();

}
