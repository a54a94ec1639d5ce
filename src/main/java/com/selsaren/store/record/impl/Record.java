package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableByteRecord;

import java.util.Arrays;

/**
 * A record holding its values in an array.
 *
 */
public class Record extends ARecordReader implements IWritableByteRecord {

	/** The format of the record */
	protected final IRecordFormat format;

	/** The values, one per field */
	protected final Object[] values;

	/**
	 * @param format the format of the record
	 * @param values the values, one per field (kept, not copied)
	 */
	public Record(IRecordFormat format, Object[] values) {
		this.format = format;
		// The array is shared with the caller, and getValues hands it out again, so writes through
		// either side reach this record.
		this.values = values;
	}

	/**
	 * A record holding the default values of its format.
	 *
	 * @param format the format of the record
	 */
	public Record(IRecordFormat format) {
		this.format = format;
		this.values = new Object[format.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = format.getDefault(i);
		}
	}

	@Override
	public IRecordFormat getFormat() {
		return format;
	}

	@Override
	public Object read(int position) {
		return values[position];
	}

	@Override
	public void write(int position, Object value) {
		values[position] = value;
	}

	/** @return the values of the record (not copied) */
	public Object[] getValues() {
		return values;
	}

	@Override
	public Record clone() {
		// The array is copied, but not the values in it.
		return new Record(format, values.clone());
	}

	@Override
	public boolean equals(Object obj) {
		// Only the values are compared, not the formats: equal arrays under two formats make equal
		// records.
		return obj instanceof Record && Arrays.equals(values, ((Record) obj).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

}
