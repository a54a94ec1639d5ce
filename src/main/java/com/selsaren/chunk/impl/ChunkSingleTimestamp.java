package com.selsaren.chunk.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.chunk.IChunk;
import com.selsaren.store.Types;

/**
 * Chunk whose every row holds the same timestamp.
 */
public class ChunkSingleTimestamp extends AWritableArray implements IChunk<ITimestamp> {

	private static final long serialVersionUID = 1L;

	/** The timestamp of every row */
	protected final ITimestamp timestamp;

	/**
	 * @param timestamp the timestamp of every row
	 */
	public ChunkSingleTimestamp(ITimestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public int getDataType() {
		return Types.TYPE_OBJECT;
	}

	@Override
	public ITimestamp read(int row) {
		// The row is ignored. Every index, even one out of range, returns the same timestamp.
		return timestamp;
	}

	@Override
	public void write(int row, Object value) {
		// The typed writes and the add methods inherited from AWritableArray end up here too, so
		// they throw as well.
		throw new UnsupportedOperationException("The rows of a single timestamp chunk are read only");
	}

	@Override
	public int getCapacity() {
		// Integer.MAX_VALUE, so growCapacity never asks to grow.
		return Integer.MAX_VALUE;
	}

	@Override
	public int ensureCapacity(int minimumLength) {
		return Integer.MAX_VALUE;
	}
}
