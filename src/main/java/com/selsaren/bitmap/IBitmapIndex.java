package com.selsaren.bitmap;

import com.selsaren.dic.IPointList;

/**
 * Index of rows of points: for each coordinate index and each coordinate value, the bitmap of
 * the rows whose point has that value. Rows are appended in order, row n being the n-th point
 * appended.
 * <p>
 * A pattern has one entry per coordinate: a value (0 or more) the row must hold, or -1 when any
 * value matches.
 */
public interface IBitmapIndex {

	/**
	 * @return the number of rows
	 */
	int size();

	/**
	 * Appends one row.
	 *
	 * @param point the coordinates of the row
	 */
	void append(int[] point);

	/**
	 * Appends a row for each point of the list from the current size on.
	 *
	 * @param points the points
	 */
	void append(IPointList points);

	/**
	 * Appends the points of positions from .. to-1 of the list.
	 *
	 * @param points the points
	 * @param from first position
	 * @param to end position, excluded
	 */
	void append(IPointList points, int from, int to);

	/**
	 * @param pattern a pattern
	 * @return the rows matching the pattern, in increasing order
	 */
	long[] match(int[] pattern);

	/**
	 * @param pattern a pattern
	 * @return a new bitmap of the rows matching the pattern, null when a constrained value is
	 *         indexed nowhere
	 */
	IBitmap matchBitmap(int[] pattern);

	/**
	 * @param pattern a pattern
	 * @param copy false when the caller does not change the bitmap, which may then be shared
	 *        with the index
	 * @return the bitmap of the rows matching the pattern, null when a constrained value is
	 *         indexed nowhere
	 */
	IBitmap matchBitmap(int[] pattern, boolean copy);

	/**
	 * @param pattern a pattern
	 * @param filters more bitmaps every matching row must be set in
	 * @return the bitmaps whose intersection holds the matching rows, null when no row can
	 *         match
	 */
	IBitmap[] computeMatchBitmaps(int[] pattern, IBitmap[] filters);

	/**
	 * @param pattern a pattern giving, for each coordinate, the values a row may hold, or the
	 *        single value -1 when any value matches
	 * @param filters more bitmaps every matching row must be set in
	 * @return the bitmaps whose intersection holds the matching rows, null when no row can
	 *         match
	 */
	IBitmap[] computeMatchBitmaps(int[][] pattern, IBitmap[] filters);

	/**
	 * Calls the procedure on each row that matches the pattern and is set in every filter.
	 *
	 * @param pattern a pattern giving, for each coordinate, the values a row may hold, or the
	 *        single value -1 when any value matches
	 * @param procedure the procedure
	 * @param filters more bitmaps, may be null
	 */
	void matchProcedure(int[][] pattern, IMatchProcedure procedure, IBitmap[] filters);

	/**
	 * @return the number of bytes of the bitmaps of the index
	 */
	long sizeInBytes();

	/**
	 * Calls the procedure on each row that matches the pattern and is set in every filter.
	 *
	 * @param pattern a pattern
	 * @param procedure the procedure
	 * @param filters more bitmaps, may be null
	 */
	void matchProcedure(int[] pattern, IMatchProcedure procedure, IBitmap[] filters);

}
