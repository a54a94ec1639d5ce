package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IAxisName;

/**
 * Name of an axis: the first five axes have a name (COLUMNS, ROWS, PAGES, CHAPTERS, SECTIONS),
 * the next ones are named AXIS(n), the where clause is the SLICER.
 */
public class AxisName implements IAxisName {

	/** Names of the first axes. */
	protected static final String[] NAMES = { "COLUMNS", "ROWS", "PAGES", "CHAPTERS", "SECTIONS" };

	/** The slicer. */
	public static final AxisName SLICER_NAME = new AxisName("SLICER", -1);

	/** Name of the axis. */
	protected final String name;

	/** Index of the axis, -1 for the slicer. */
	protected final int index;

	protected AxisName(String name, int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * @param index index of an axis, 0 or more
	 * @return the name of that axis
	 */
	public static AxisName of(int index) {
		// Indexes 0 to 4 take their name from NAMES and 5 and up are named AXIS(n), e.g. 7 gives
		// "AXIS(7)". The index must not be negative, or the array read throws.
		return new AxisName(index < NAMES.length ? NAMES[index] : "AXIS(" + index + ")", index);
	}

	/**
	 * @param name an axis name as written after ON (COLUMNS, ROWS ...), case-insensitive
	 * @return its axis name, null if the name is no axis name
	 */
	public static AxisName of(String name) {
		// Only the five names are matched; "AXIS(n)" and "SLICER" give null.
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				// This builds a new instance, but equality goes by index alone, so it still equals
				// COLUMNS, ROWS or PAGES.
				return of(i);
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the index counts: two names of the same axis are equal whatever their text.
		return obj instanceof IAxisName && ((IAxisName) obj).getIndex() == index;
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public String toString() {
		return name;
	}

}
