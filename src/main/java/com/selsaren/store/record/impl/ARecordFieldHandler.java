package com.selsaren.store.record.impl;

import com.selsaren.column.IColumn;
import com.selsaren.store.record.IRecordFormat;

/**
 * Moves the values of one column into one field of records.
 *
 */
public abstract class ARecordFieldHandler {

	/** The field written */
	protected final int fieldIndex;

	/** The format of the records written */
	protected final IRecordFormat format;

	/**
	 * @param format the format of the records written
	 * @param fieldIndex the field written
	 */
	protected ARecordFieldHandler(IRecordFormat format, int fieldIndex) {
		this.format = format;
		this.fieldIndex = fieldIndex;
	}

	/**
	 * Writes the value of a row of a column into the field of a record.
	 *
	 * @param column the column
	 * @param row the row of the column
	 * @param record the record
	 */
	public void transferFrom(IColumn<?> column, int row, Record record) {
		// Writes the column's value as is, with no conversion to the field type.
		record.write(fieldIndex, column.read(row));
	}

	/**
	 * Writes the default value of the field into a record.
	 *
	 * @param record the record
	 */
	public void writeDefault(Record record) {
		// The default comes from the handler's format, not from the record's own format.
		format.writeDefault(record, fieldIndex);
	}

}
