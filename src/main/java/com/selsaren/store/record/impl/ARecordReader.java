package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordReader;

import java.util.Objects;

/**
 * Base of record readers: the typed reads, the reads by name and the transfers rest on
 * {@link #read(int)} and {@link #getFormat()}.
 *
 */
public abstract class ARecordReader implements IRecordReader {

	@Override
	public boolean isNull(int position) {
		return read(position) == null;
	}

	@Override
	public Object read(String fieldName) {
		// An unknown name gives index -1, which is passed to the positional read as is.
		return read(getFormat().getFieldIndex(fieldName));
	}

	@Override
	public boolean readBoolean(int position) {
		// The cast unboxes: a null field throws NullPointerException, and any other type throws
		// ClassCastException.
		return (Boolean) read(position);
	}

	@Override
	public int readInt(int position) {
		// Any Number is accepted; intValue truncates a long or a double.
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(int position) {
		return ((Number) read(position)).longValue();
	}

	@Override
	public double readDouble(int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public float readFloat(int position) {
		return ((Number) read(position)).floatValue();
	}

	@Override
	public int readHashCode(int fieldIndex) {
		// A null value hashes to 0.
		return Objects.hashCode(read(fieldIndex));
	}

	@Override
	public void transfer(Object[] tuple) {
		Records.transfer(this, tuple);
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		Records.transfer(this, acceptor);
	}

	@Override
	public IRecord clone() {
		return Records.copy(this);
	}

}
