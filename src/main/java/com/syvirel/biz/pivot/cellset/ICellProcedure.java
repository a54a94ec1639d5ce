package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * Callback methods for iterating over each cell of a CellSet.<br>
 * <br>
 *  
 *
 */
public interface ICellProcedure {

	/**
	 * Processes the cell.<br>
	 * <br>
	 * See {@link ICellSetIterator#execute()}.
	 * 
	 * @param location The cell's {@link ILocation location} in the CellSet.
	 * @param measure The cell's measure name.
	 * @param aggregateValue The number value of the cell, or {@code null} if the value is unknown.
	 * 
	 * @return True to keep iterating, false to terminate iteration.
	 */
	boolean execute(ILocation location, String measure, Object aggregateValue);

}
