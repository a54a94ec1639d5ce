package com.selsaren.store.query.impl;

import com.selsaren.store.query.IDictionaryCursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.List;

/**
 * A cursor over a list of records.
 *
 */
public class ListCursor implements IDictionaryCursor {

	protected final IRecordFormat format;
	protected final List<? extends IRecordReader> records;
	/** The position of the current record, -1 before the first */
	protected int position = -1;

	public ListCursor(IRecordFormat format, List<? extends IRecordReader> records) {
		this.format = format;
		this.records = records;
	}

	@Override
	public boolean hasNext() {
		// True when a call to next would land on a record.
		return position + 1 < records.size();
	}

	@Override
	public boolean next() {
		// The position stops at the list size, so next after the end keeps returning false without
		// moving.
		if (position < records.size()) {
			position++;
		}
		return position < records.size();
	}

	@Override
	public IRecordReader getRecord() {
		// There is no current record before the first next or after the last record.
		if (position < 0 || position >= records.size()) {
			throw new IllegalStateException("The cursor is not on a record");
		}
		return records.get(position);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	@Override
	public String getName(int fieldIndex) {
		return format.getFieldName(fieldIndex);
	}

	@Override
	public int transfer(IWritableRecordBlock<?> block, int[] rows, int maxCount) {
		int n = 0;
		// Stops at maxCount or at the end. Each record is appended to the block and its row stored
		// in rows, which must have room for maxCount entries.
		while (n < maxCount && next()) {
			rows[n++] = block.append(getRecord());
		}
		return n;
	}

	@Override
	public String toString() {
		return "Cursor on " + records.size() + " records";
	}

}
