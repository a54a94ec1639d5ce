package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.statement.impl.AxisName;

/**
 * Name of an axis of a select statement.
 */
public interface IAxisName {

	/** The first axis. */
	IAxisName COLUMNS = AxisName.of(0);

	/** The second axis. */
	IAxisName ROWS = AxisName.of(1);

	/** The third axis. */
	IAxisName PAGES = AxisName.of(2);

	/** The where clause. */
	IAxisName SLICER = AxisName.SLICER_NAME;

	/** @return the name of the axis (COLUMNS, ROWS, PAGES, CHAPTERS, SECTIONS, AXIS(n) or SLICER) */
	String getName();

	/** @return the index of the axis, -1 for the slicer */
	int getIndex();

}
