package com.selsaren.chunk.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.ITable;

/**
 * Reads one column of a table as an array.
 */
public class TableArrayReader implements IArrayReader {

	/** The table */
	protected final ITable table;

	/** The column read */
	protected final int column;

	/**
	 * @param table the table
	 * @param column the column read
	 */
	public TableArrayReader(ITable table, int column) {
		// The table is kept by reference. Each read goes to it, so it sees the table's current
		// content.
		this.table = table;
		this.column = column;
	}

	@Override
	public Object read(int row) {
		// Every read passes the same fixed column; only the row varies.
		return table.read(row, column);
	}

	@Override
	public boolean isNull(int row) {
		return table.isNull(row, column);
	}

	@Override
	public boolean readBoolean(int row) {
		return table.readBoolean(row, column);
	}

	@Override
	public int readInt(int row) {
		return table.readInt(row, column);
	}

	@Override
	public long readLong(int row) {
		return table.readLong(row, column);
	}

	@Override
	public float readFloat(int row) {
		return table.readFloat(row, column);
	}

	@Override
	public double readDouble(int row) {
		return table.readDouble(row, column);
	}
}
