package com.selsaren.column.impl;

import com.selsaren.store.Types;

/**
 * Chunked column of ints; a row never written reads 0.
 */
public class ColumnInteger extends ChunkedColumn<Integer> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true when the values are kept as plain references
	 */
	public ColumnInteger(int chunkSize, boolean isTransient) {
		// Passes no allocation settings; rows in chunks never created read 0 through readInt.
		super(Types.TYPE_INT, chunkSize, isTransient, null);
	}
}
