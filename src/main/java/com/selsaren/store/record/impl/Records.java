package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.Collections;

/**
 * Utilities on records.
 *
 */
public class Records {

	/** A block holding no record */
	@SuppressWarnings("rawtypes")
	public static final IRecordBlock EMPTY_RECORD_BLOCK = new RecordBlock(null, Collections.<IRecordReader>emptyList());

	private Records() {}

	/**
	 * @param reader a record reader
	 * @return a copy of the values read, as a record of the reader's format
	 */
	public static IRecord copy(IRecordReader reader) {
		IRecordFormat format = reader.getFormat();
		// The array is sized by the format, so every field of the reader is copied.
		Object[] values = new Object[format.getFieldCount()];
		transfer(reader, values);
		return new Record(format, values);
	}

	/** Copies the values of a reader into a tuple */
	public static void transfer(IRecordReader reader, Object[] tuple) {
		// Copies only as many fields as both sides hold: a shorter tuple is filled in part, and
		// extra slots of a longer one are left as they were.
		int n = Math.min(tuple.length, reader.getFormat().getFieldCount());
		for (int i = 0; i < n; i++) {
			// Nulls are tested first so that read is never called on a null field.
			tuple[i] = reader.isNull(i) ? null : reader.read(i);
		}
	}

	/** Writes the values of a reader into an acceptor */
	public static void transfer(IRecordReader reader, IRecordAcceptor acceptor) {
		// Every field of the reader is written, so the acceptor must take indexes 0 to fieldCount
		// - 1.
		int n = reader.getFormat().getFieldCount();
		for (int i = 0; i < n; i++) {
			acceptor.write(i, reader.isNull(i) ? null : reader.read(i));
		}
	}

}
