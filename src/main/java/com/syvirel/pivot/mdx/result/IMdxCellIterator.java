package com.syvirel.pivot.mdx.result;

/**
 * Iterator over the cells of an MDX result, in ordinal order.
 */
public interface IMdxCellIterator {

	/**
	 * @return true if there is a cell after the current one
	 */
	boolean hasNextCell();

	/**
	 * Moves to the next cell.
	 */
	void nextCell();

	/**
	 * @return the ordinal of the current cell
	 */
	int getCellOrdinal();

	/**
	 * @return true if the current cell has no value
	 */
	boolean getCellIsNull();

	/**
	 * @param property name of a cell property (VALUE, FORMATTED_VALUE ...)
	 * @return the value of that property for the current cell
	 */
	Object getPropertyValue(String property);

}
