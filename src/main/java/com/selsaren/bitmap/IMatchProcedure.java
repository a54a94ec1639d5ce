package com.selsaren.bitmap;

/**
 * Procedure called on each matching row of a bitmap, in increasing row order.
 */
public interface IMatchProcedure {

	/**
	 * @param row a row whose bit is set
	 * @return true to go on with the next row, false to stop
	 */
	boolean match(long row);

}
