package com.selsaren.store.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.Types;

/**
 * Reads and writes the values of a record as the rows of an array: row i is field i.
 *
 */
public class ArrayRecordAdapter implements IArrayReader, IArrayWriter {

	protected final Object[] values;
	/** The types of the fields, null to keep the written values as they are */
	protected final int[] types;
	/** The rows written */
	protected final boolean[] written;

	/**
	 * @param values the values (read and written in place)
	 * @param types the types of the fields, null to keep the written values as they are
	 */
	public ArrayRecordAdapter(Object[] values, int[] types) {
		this.values = values;
		this.types = types;
		// Tracks which fields were set separately from their values, since writing null still
		// counts as a write.
		this.written = new boolean[values.length];
	}

	/** @return true when the row was written */
	public boolean isWritten(int row) {
		return written[row];
	}

	@Override
	public Object read(int row) {
		return values[row];
	}

	@Override
	public boolean isNull(int row) {
		return values[row] == null;
	}

	@Override
	public boolean readBoolean(int row) {
		return (Boolean) values[row];
	}

	@Override
	public int readInt(int row) {
		return ((Number) values[row]).intValue();
	}

	@Override
	public long readLong(int row) {
		return ((Number) values[row]).longValue();
	}

	@Override
	public float readFloat(int row) {
		return ((Number) values[row]).floatValue();
	}

	@Override
	public double readDouble(int row) {
		return ((Number) values[row]).doubleValue();
	}

	@Override
	public void write(int row, Object value) {
		// With types, a written value is converted to its field type, so writing "5" in an int
		// field stores Integer 5.
		values[row] = types == null ? value : Types.convert(types[row], value);
		written[row] = true;
	}

	@Override
	public void addInt(int row, int value) {
		// The add methods read the current value first, so a null value throws
		// NullPointerException. The sum goes back through write, which marks the row as written.
		write(row, readInt(row) + value);
	}

	@Override
	public void addLong(int row, long value) {
		write(row, readLong(row) + value);
	}

	@Override
	public void addFloat(int row, float value) {
		write(row, readFloat(row) + value);
	}

	@Override
	public void addDouble(int row, double value) {
		write(row, readDouble(row) + value);
	}

}
