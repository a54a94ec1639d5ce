package com.selsaren.column;

import com.selsaren.chunk.ITable;

/**
 * A table stored as columns.
 */
public interface IColumnarTable extends ITable {

	/**
	 * @param index index of a column
	 * @return the column
	 */
	IColumn<?> getColumn(int index);

	/**
	 * @param columnName name of a column
	 * @return its index, -1 when there is none of that name
	 */
	int getColumnIndex(String columnName);

}
