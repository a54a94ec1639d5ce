package com.selsaren.column;

import com.selsaren.chunk.IWritableArray;

/**
 * A column of values of one type, read and written by row.
 *
 * @param <T> the type of the values
 */
public interface IColumn<T> extends IWritableArray {

	/**
	 * Narrows the read of the writable array to the column's value type.
	 */
	@Override
	T read(int row);

}
