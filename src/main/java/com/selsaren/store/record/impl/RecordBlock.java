package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A block of records held in a list.
 *
 */
public class RecordBlock implements IWritableRecordBlock<IRecordReader> {

	/** The format of the records */
	protected final IRecordFormat format;

	/** The records */
	protected final List<IRecordReader> records;

	/**
	 * @param format the format of the records
	 * @param records the records (copied into the block's list)
	 */
	public RecordBlock(IRecordFormat format, List<? extends IRecordReader> records) {
		this.format = format;
		this.records = new ArrayList<>(records);
	}

	@Override
	public int size() {
		return records.size();
	}

	@Override
	public IRecordReader get(int row) {
		return records.get(row);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		return records.iterator();
	}

	@Override
	public void write(int row, int fieldIndex, Object value) {
		IRecordReader r = records.get(row);
		// A read-only record is replaced by a writable copy. The copy is kept in the list, so
		// later writes to this row reach the same copy.
		if (!(r instanceof IWritableRecord)) {
			r = Records.copy(r);
			records.set(row, r);
		}
		((IWritableRecord) r).write(fieldIndex, value);
	}

	@Override
	public int append(IRecordReader record) {
		// Stores a copy, so later changes to the given record do not reach the block. Returns the
		// new last row.
		records.add(Records.copy(record));
		return records.size() - 1;
	}

	@Override
	public String toString() {
		return "RecordBlock" + records;
	}

}
