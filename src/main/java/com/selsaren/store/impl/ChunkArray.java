package com.selsaren.store.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.column.IColumnarTable;

import java.util.Arrays;

/**
 * A table made of named chunks, one per column.
 *
 */
public class ChunkArray implements IColumnarTable {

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
		return Arrays.asList(names).indexOf(columnName);
	}

	@Override
	public boolean isNull(int row, int column) {
		return columns[column].isNull(row);
	}

	@Override
	public Object read(int row, int column) {
		return columns[column].read(row);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return columns[column].readBoolean(row);
	}

	@Override
	public int readInt(int row, int column) {
		return columns[column].readInt(row);
	}

	@Override
	public long readLong(int row, int column) {
		return columns[column].readLong(row);
	}

	@Override
	public double readDouble(int row, int column) {
		return columns[column].readDouble(row);
	}

	@Override
	public float readFloat(int row, int column) {
		return columns[column].readFloat(row);
	}

	@Override
	public String toString() {
		return "ChunkArray" + Arrays.toString(names);
	}

}
