package com.selsaren.store.record.impl;

import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * A block over a fixed array of records.
 *
 */
public class ImmutableRecordList implements IRecordBlock<IByteRecord> {

	/** The records */
	protected final IByteRecord[] records;

	/**
	 * @param records the records (kept, not copied)
	 */
	public ImmutableRecordList(IByteRecord[] records) {
		// The array is shared: writes to it by the caller show in this block.
		this.records = records;
	}

	@Override
	public int size() {
		return records.length;
	}

	@Override
	public IByteRecord get(int row) {
		return records[row];
	}

	@Override
	public IRecordFormat getRecordFormat() {
		// Taken from the first record, so an empty block has no format.
		return records.length == 0 ? null : records[0].getFormat();
	}

	@Override
	public Iterator<IByteRecord> iterator() {
		return Collections.unmodifiableList(Arrays.asList(records)).iterator();
	}

}
