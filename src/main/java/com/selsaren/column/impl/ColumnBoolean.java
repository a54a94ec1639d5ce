package com.selsaren.column.impl;

import com.selsaren.store.Types;

/**
 * Chunked column of booleans; a row never written reads false.
 */
public class ColumnBoolean extends ChunkedColumn<Boolean> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true when the values are kept as plain references
	 */
	public ColumnBoolean(int chunkSize, boolean isTransient) {
		// Passes no allocation settings; rows in chunks never created read false through
		// readBoolean.
		super(Types.TYPE_BOOLEAN, chunkSize, isTransient, null);
	}
}
