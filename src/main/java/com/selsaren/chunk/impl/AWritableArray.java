package com.selsaren.chunk.impl;

import com.selsaren.chunk.IWritableArray;

/**
 * Base of the writable arrays: the typed reads and writes go through the boxed
 * {@link #read(int)} and {@link #write(int, Object)}, which subclasses provide, unless they
 * override them with primitive storage.
 */
public abstract class AWritableArray implements IWritableArray {

	private static final long serialVersionUID = 1L;

	@Override
	public abstract Object read(int row);

	@Override
	public abstract void write(int row, Object value);

	@Override
	public boolean isNull(int row) {
		// Null is the only marker of an empty row here. Subclasses that record nulls apart from
		// the values override this.
		return read(row) == null;
	}

	@Override
	public int growCapacity(int minimumLength) {
		final int length = getCapacity();
		if (length < minimumLength) {
			// Doubles when that is enough. With a capacity of 100, asking for 101 grows to 200 and
			// asking for 300 grows to 300. From 2^30 rows the shift goes negative, and the max
			// then picks minimumLength.
			return ensureCapacity(Math.max(minimumLength, length << 1));
		}
		return length;
	}

	@Override
	public boolean readBoolean(int row) {
		final Object v = read(row);
		// A null row reads as false. A non-Boolean value throws ClassCastException.
		return v != null && (Boolean) v;
	}

	@Override
	public int readInt(int row) {
		final Object v = read(row);
		// A null row reads as 0. Other numbers are narrowed by intValue, so 3.9 reads as 3.
		return v == null ? 0 : ((Number) v).intValue();
	}

	@Override
	public long readLong(int row) {
		final Object v = read(row);
		return v == null ? 0L : ((Number) v).longValue();
	}

	@Override
	public float readFloat(int row) {
		final Object v = read(row);
		return v == null ? 0f : ((Number) v).floatValue();
	}

	@Override
	public double readDouble(int row) {
		final Object v = read(row);
		return v == null ? 0d : ((Number) v).doubleValue();
	}

	@Override
	public void addInt(int row, int value) {
		// An unwritten row counts as 0, so the first add stores the value itself. The int sum
		// wraps on overflow.
		writeInt(row, readInt(row) + value);
	}

	@Override
	public void addLong(int row, long value) {
		writeLong(row, readLong(row) + value);
	}

	@Override
	public void addFloat(int row, float value) {
		writeFloat(row, readFloat(row) + value);
	}

	@Override
	public void addDouble(int row, double value) {
		writeDouble(row, readDouble(row) + value);
	}
}
