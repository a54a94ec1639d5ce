package com.selsaren.chunk;

import com.selsaren.column.IColumn;

/**
 * A block of rows of one data type.
 *
 * @param <T> the type of the values
 */
public interface IChunk<T> extends IColumn<T> {

	/**
	 * @return the data type of the values, as in {@link com.selsaren.store.Types}
	 */
	int getDataType();

}
