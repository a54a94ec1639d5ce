package com.syvirel.pivot.mdx.result.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.List;

/**
 * The result of an MDX select: its axes, its slicer, the default members of the cube, and a
 * cursor reading its cells. Cell ordinals go through the first axis fastest.
 */
public class MdxCellSet {

	protected final String cube;

	/**
	 * The product of the axis sizes, the slicer not counted. With 3 tuples on Axis0 and 4 on Axis1
	 * there are 12 cells, and the cell at (1, 2) has the ordinal 1 + 2 * 3 = 7.
	 */
	protected final int cellCount;

	protected final ISelectStatement statement;

	protected final List<IMdxCellSetAxis> axes;

	protected final IMdxCellSetAxis slicerAxis;

	protected final List<IMdxMember> defaultMembers;

	protected final CellPlanResult.ICellPlanResultTupleCursor cellCursor;

	protected final IMdxCellProperty[] cellProperties;

	protected final ISubCubeProperties subCube;

	/**
	 * @param cube name of the cube
	 * @param cellCount number of cells (product of the axis sizes)
	 * @param statement the resolved statement
	 * @param axes the axes, by index
	 * @param slicerAxis the slicer, null if the statement has none
	 * @param defaultMembers the default member of each hierarchy, by ordinal
	 * @param cellCursor the cursor reading the cells
	 * @param cellProperties the cell properties asked for
	 * @param subCube the restrictions of the cube the result was computed under (may be null)
	 */
	public MdxCellSet(String cube, int cellCount, ISelectStatement statement, List<IMdxCellSetAxis> axes,
			IMdxCellSetAxis slicerAxis, List<IMdxMember> defaultMembers, CellPlanResult.ICellPlanResultTupleCursor cellCursor,
			IMdxCellProperty[] cellProperties, ISubCubeProperties subCube) {
		this.cube = cube;
		this.cellCount = cellCount;
		this.statement = statement;
		// The lists and the array are kept as given, not copied.
		this.axes = axes;
		this.slicerAxis = slicerAxis;
		this.defaultMembers = defaultMembers;
		this.cellCursor = cellCursor;
		this.cellProperties = cellProperties;
		this.subCube = subCube;
	}

	/** @return the name of the cube */
	public String getCube() {
		return cube;
	}

	/** @return the number of cells */
	public int getCellCount() {
		return cellCount;
	}

	/** @return the resolved statement */
	public ISelectStatement getStatement() {
		return statement;
	}

	/** @return the axes, by index */
	public List<IMdxCellSetAxis> getAxes() {
		return axes;
	}

	/** @return the slicer, null if none */
	public IMdxCellSetAxis getSlicerAxis() {
		return slicerAxis;
	}

	/** @return the default member of each hierarchy, by ordinal */
	public List<IMdxMember> getDefaultMembers() {
		return defaultMembers;
	}

	/**
	 * @return a cursor on the cells; the caller sets the tuple of each axis, then reads the cell
	 */
	public CellPlanResult.ICellPlanResultTupleCursor getCellCursor() {
		// Callers get what createCursor returns, never the held cursor. MdxCellIterator sets its
		// tuples on what it receives. getEpoch still reads the held cursor.
		return cellCursor.createCursor();
	}

	/** @return the cell properties asked for */
	public IMdxCellProperty[] getCellProperties() {
		return cellProperties;
	}

	/** @return the epoch of the version of the cube the result was computed on */
	public IEpoch getEpoch() {
		return cellCursor.getEpoch();
	}

	/**
	 * @param axes1 axes
	 * @param axes2 other axes
	 * @return true if both have the same axes, with the same tuples in the same order
	 */
	public static boolean areAxesEqual(List<IMdxCellSetAxis> axes1, List<IMdxCellSetAxis> axes2) {
		// Two nulls are equal; one null is not equal to a list.
		if (axes1 == null || axes2 == null) {
			return axes1 == axes2;
		}
		if (axes1.size() != axes2.size()) {
			return false;
		}
		for (int i = 0; i < axes1.size(); i++) {
			final IMdxCellSetAxis a = axes1.get(i);
			final IMdxCellSetAxis b = axes2.get(i);
			// Names and sizes are checked first, so tuples are compared only when these match.
			if (!a.getName().equals(b.getName()) || a.getTupleCount() != b.getTupleCount()) {
				return false;
			}
			for (int t = 0; t < a.getTupleCount(); t++) {
				// Order matters: the same tuples in another order are not equal.
				if (!a.getTuple(t).equals(b.getTuple(t))) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "MdxCellSet[" + cube + ", " + cellCount + " cells, axes=" + axes + ", slicer=" + slicerAxis + "]";
	}

}
