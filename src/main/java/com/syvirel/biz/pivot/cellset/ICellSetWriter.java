package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * Writer interface for CellSets.<br>
 * <p>
 * The {@link ICellSetWriter cell set writer} only relies on {@link ILocation locations} and single values.
 * 
 *
 */
public interface ICellSetWriter {

	/**
	 * Adds a cell to a CellSet.
	 * 
	 * @param location A {@link ILocation location} to write.
	 * @param aggregatesValues All available measures values for the specified location.
	 */
	void write(ILocation location, Object aggregatesValues);
}
