package com.selsaren.store.impl;

import com.selsaren.chunk.IChunk;

import java.util.Arrays;

/**
 * A table made of named chunks, one per column.
 *
 */
public class ChunkArray extends AColumnarTable {

	protected final IChunk<?>[] columns;
	protected final String[] names;

	/**
	 * @param columns the columns
	 * @param names the names of the columns
	 */
	public ChunkArray(IChunk<?>[] columns, String[] names) {
		this.columns = columns;
		this.names = names;
	}

	@Override
	public IChunk<?> getColumn(int index) {
		return columns[index];
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Returns -1 when no column has this name, and the first matching column when several
		// share it.
		return Arrays.asList(names).indexOf(columnName);
	}

	@Override
	public String toString() {
		return "ChunkArray" + Arrays.toString(names);
	}

}
