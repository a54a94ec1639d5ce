package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;

import java.io.Serializable;
import java.util.Set;

/**
 * A cell set is a list of {@link ILocation locations}, accompanied with the measures value at the location.<br>
 * <br>
 * Used to derive {@link IScopedCellSet}.
 *
 * 
 * @see IScopedCellSet
 */
public interface ICellSet extends ILocationList, Serializable {

	/**
	 * Iterates over each cell of this cube with the given procedure.
	 * 
	 * @param procedure The procedure to execute on cube cells.
	 */
	void forEachCell(ICellProcedure procedure);

	/**
	 * Iterates over each cell of this cube, restricted to the given measures, with the given procedure.
	 * 
	 * @param procedure The procedure to execute on cube cells.
	 * @param measures The measures to exclusively include in cells iteration.
	 */
	void forEachCell(ICellProcedure procedure, String... measures);

	/**
	 * Iterates over each row (location) of the cell set.<br>
	 * The given procedure is passed each row's location and the {@link Object} value associated for each measure,
	 * in the order of the given measures array.
	 *
	 * @param procedure The procedure to execute on each row.
	 * @param measures The <br>order</b> of the values expected in the Object[] array parameter of the procedure.
	 */
	void forEachLocation(ICellSetProcedure procedure, String... measures);

	/**
	 * Checks if the CellSet is empty or not.
	 * 
	 * @return True if the CellSet is empty, false otherwise.
	 */
	boolean isEmpty();

	/** @return The set of locations in this cell set. */
	Set<ILocation> getLocations();

	/**
	 * Retrieves a value in the CellSet for the given Location and measure.
	 * 
	 * @param location A CellSet location.
	 * @param measure A measure which is in the CellSet.
	 * 
	 * @return The value, null if the row has no aggregates or the measure is not available for this row.
	 */
	Object getCellValue(ILocation location, String measure);

	/**
	 * Retrieves a value in the CellSet for the given row and measure.
	 * 
	 * @param row A positive index in the cell set. (<var>row</var> &ge; {@code 0} &and; <var>row</var> {@code <}
	 *        {@link #getLocationCount()})
	 * @param measure A measure which is in the CellSet.
	 * 
	 * @return The value, null if the row has no aggregates or the measure is not available for this row.
	 */
	Object getCellValue(int row, String measure);

	/**
	 * Row ids run from zero up to getRowIdUpperBound(), not up to getLocationCount().
	 */
	@Override
	ILocation getLocation(int rowId);

	/**
	 * @param location the location
	 * @return the row uid of the specified location, -1 if not in the cellset
	 */
	int getRowId(ILocation location);

	/**
	 * The upper bound for indexes of this cube.
	 *
	 * @return the max index of this cellset
	 */
	int getRowIdUpperBound();

	/**
	 * Names usable as the measure argument of getCellValue and forEachCell.
	 */
	String[] availableMeasures();
}
