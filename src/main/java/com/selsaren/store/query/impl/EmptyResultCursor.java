package com.selsaren.store.query.impl;

import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.Collections;

/**
 * The cursor of a result with no record and no field.
 *
 */
public class EmptyResultCursor extends ListCursor {

	/** The single instance */
	public static final EmptyResultCursor EMPTY_RESULT_CURSOR = new EmptyResultCursor();

	/**
	 * No field and no record: hasNext and next always return false. The position moves from -1 to
	 * 0 once and stays there.
	 */
	private EmptyResultCursor() {
		super(new RecordFormat(new String[0], new int[0]), Collections.<IRecordReader>emptyList());
	}

}
