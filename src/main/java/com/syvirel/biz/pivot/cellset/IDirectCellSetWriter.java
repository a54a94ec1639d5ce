package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * Internal {@link ICellSetWriter cell set writer} used to optimized retrieval computations.
 * 
 *
 */
public interface IDirectCellSetWriter {

	/**
	 * Adds a cell to a CellSet.
	 * 
	 * @param location A {@link ILocation location} to write.
	 * @param context The retrieval context row index to query.
	 */
	void write(ILocation location, int context);
}
