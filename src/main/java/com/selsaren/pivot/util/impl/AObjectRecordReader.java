/*
 * Base for record readers read only as objects: every primitive read, both transfer methods,
 * getFormat, readHashCode and read by field name throw UnsupportedOperationException. A subclass
 * implements the rest of IRecordReader, including clone.
 */
package com.selsaren.pivot.util.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

/**
 * {@link IRecordReader} base class whose column type is object such as {@link String}, {@link LocalDate} etc.
 * Primitive reads, transfers, format and name based access are unsupported.
 *
 */
public abstract class AObjectRecordReader implements IRecordReader {


	/**
	 * Fails for any position; callers must use object reads.
	 */
	@Override
	public boolean readBoolean(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Bulk copying into a tuple is unsupported, as is copying into an acceptor below.
	 */
	@Override
	public void transfer(Object[] tuple) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IRecordFormat getFormat() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readHashCode(int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Name-based access fails too, as there is no format to resolve names.
	 */
	@Override
	public Object read(String fieldName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Redeclared abstract returning IRecord, so each concrete reader must supply its own copy.
	 */
	@Override
	public abstract IRecord clone();

}
