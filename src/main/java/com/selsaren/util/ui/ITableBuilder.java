package com.selsaren.util.ui;

/**
 * Builds a text table, row by row, with fixed column widths.
 */
public interface ITableBuilder {

	/**
	 * Alignment of the text of a cell in its column.
	 */
	enum Orientation {
		/**
		 * With TableBuilder, CENTER puts the extra space after the text when the padding is odd.
		 */
		LEFT, CENTER, RIGHT
	}

	/**
	 * Starts a new table.
	 *
	 * @param widths the width of each column, in characters
	 */
	void startTable(int[] widths);

	/**
	 * Adds a row. A text longer than its column is cut.
	 *
	 * @param orientation the alignment of the cells
	 * @param cells one value per column, null printing as an empty cell
	 */
	void addCells(Orientation orientation, Object[] cells);

	/**
	 * Adds a horizontal line.
	 */
	void addLineSeparator();

	/**
	 * Ends the table and prints it.
	 */
	void endTableAndPrint();

}
