package com.syvirel.biz.pivot;

/**
 * Procedure to apply to all integers of the bitmap.
 *
 */
public interface IIndexProcedure {

	/**
	 * Executes the procedure for the given element. Allows to break looping by returning false if
	 * the element process is not as expected.
	 *
	 * @param element the element to apply the procedure
	 *
	 * @return true if the iteration must continue.
	 */
	boolean execute(int element);
}
