package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;

/**
 * Iterates over all the cells of a cell set, in ordinal order (the first axis fastest), empty
 * cells included.
 */
public class MdxCellIterator implements IMdxCellIterator {

	protected final CellPlanResult.ICellPlanResultTupleCursor cursor;

	protected final IMdxCellSetAxis.IMdxCellSetAxisIterator[] axisIterators;

	protected final int cellCount;

	protected int ordinal = -1;

	protected Object value;

	public MdxCellIterator(MdxCellSet cellSet) {
		this.cursor = cellSet.getCellCursor();
		this.cellCount = cellSet.getCellCount();
		this.axisIterators = new IMdxCellSetAxis.IMdxCellSetAxisIterator[cellSet.getAxes().size()];
		for (int i = 0; i < axisIterators.length; i++) {
			axisIterators[i] = cellSet.getAxes().get(i).iterator();
			// the first axis moves at the first cell; the others start on their first tuple
			if (i > 0 && axisIterators[i].hasNext()) {
				cursor.setTuple(i, axisIterators[i].next());
			}
		}
	}

	@Override
	public boolean hasNextCell() {
		return ordinal + 1 < cellCount;
	}

	/** Moves the axes like an odometer, the first axis fastest. */
	protected void advance(int axis) {
		// Past the last axis the carry is dropped; hasNextCell stops the walk at cellCount.
		if (axis < axisIterators.length) {
			// When an axis runs out it starts again and the next axis moves one step. For example,
			// with axes of 2 and 3 tuples, ordinals 0 and 1 use the first tuple of axis 1, and
			// ordinal 2 moves it to its second.
			if (!axisIterators[axis].hasNext()) {
				axisIterators[axis].reset();
				advance(axis + 1);
			}
			cursor.setTuple(axis, axisIterators[axis].next());
		}
	}

	@Override
	public void nextCell() {
		advance(0);
		ordinal++;
		// Read once per cell; getCellIsNull and VALUE use this copy.
		value = cursor.getValue();
	}

	@Override
	public int getCellOrdinal() {
		return ordinal;
	}

	@Override
	public boolean getCellIsNull() {
		return value == null;
	}

	@Override
	public Object getPropertyValue(String property) {
		// VALUE and CELL_ORDINAL are answered here, and any other name is passed to the cursor.
		// Names match whatever their case.
		if (MdxCellProperty.VALUE.name().equalsIgnoreCase(property)) {
			return value;
		}
		if (MdxCellProperty.CELL_ORDINAL.name().equalsIgnoreCase(property)) {
			return ordinal;
		}
		return cursor.getPropertyValue(property);
	}

}
