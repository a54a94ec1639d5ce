package com.selsaren.store.impl;

import com.selsaren.column.IColumnarTable;

/**
 * Base of the tables stored as columns: each cell is read from its column.
 */
public abstract class AColumnarTable implements IColumnarTable {

	@Override
	public boolean isNull(int row, int column) {
		// Every cell access goes through getColumn(column), so a subclass only has to supply its
		// columns. Row and column are passed on unchecked.
		return getColumn(column).isNull(row);
	}

	@Override
	public Object read(int row, int column) {
		return getColumn(column).read(row);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return getColumn(column).readBoolean(row);
	}

	@Override
	public int readInt(int row, int column) {
		return getColumn(column).readInt(row);
	}

	@Override
	public long readLong(int row, int column) {
		return getColumn(column).readLong(row);
	}

	@Override
	public double readDouble(int row, int column) {
		return getColumn(column).readDouble(row);
	}

	@Override
	public float readFloat(int row, int column) {
		return getColumn(column).readFloat(row);
	}

}
