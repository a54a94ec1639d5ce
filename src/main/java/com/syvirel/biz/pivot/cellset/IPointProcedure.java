package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Procedure called on each point of a result.
 *
 * 
 */
public interface IPointProcedure {

	/**
	 * @param point the point to iterate on
	 * @param rowID the associated row id for this point
	 * 
	 * @return whether the iteration must be continued
	 */
	boolean execute(IPointLocationReader point, int rowID);

}
