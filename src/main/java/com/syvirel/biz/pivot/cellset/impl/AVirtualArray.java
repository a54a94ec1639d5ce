package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.IArrayReader;

/**
 * Utility class used to easily implement a virtual {@link IArrayReader}.<br>
 * 
 * Sub-classes only implement {@link #read(int)}; the typed read methods
 * are derived from it.
 *
 * @param <Type> the type of the values read
 */
public abstract class AVirtualArray<Type> implements IArrayReader{

	@Override
	public abstract Type read(final int rowId);
	
	@Override
	public boolean isNull(final int rowId) {
		// This calls read once more, so read must give the same result for the same row.
		return read(rowId)==null;
	}
	
	@Override
	public boolean readBoolean(final int rowId) {
		// A null value throws on unboxing, and a non-Boolean value fails the cast.
		return (Boolean) read(rowId);
	}
	
	@Override
	public double readDouble(final int rowId) {
		return ((Number)read(rowId)).doubleValue();
	}
	
	@Override
	public float readFloat(final int rowId) {
		return ((Number)read(rowId)).floatValue();
	}
	
	@Override
	public int readInt(final int rowId) {
		// Narrowing follows Number, so a Double of 2.7 reads as 2.
		return ((Number)read(rowId)).intValue();
	}
	
	@Override
	public long readLong(final int rowId) {
		return ((Number)read(rowId)).longValue();
	}
	
}
