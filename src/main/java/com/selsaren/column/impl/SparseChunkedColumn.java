package com.selsaren.column.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunkFactory;
import com.selsaren.store.Types;

import java.util.Arrays;

/**
 * {@link ChunkedColumn} whose chunks are created only when a row of theirs is written: growing
 * the capacity allocates nothing, and the rows of missing chunks read as null.
 *
 * @param <T> the type of the values
 */
public class SparseChunkedColumn<T> extends ChunkedColumn<T> {

	private static final long serialVersionUID = 1L;

	/** Number of rows the column holds */
	protected volatile int capacity;

	/**
	 * Creates a column of objects.
	 *
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true when the values are kept as plain references
	 * @param allocationSettings allocation settings, may be null
	 */
	public SparseChunkedColumn(int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		this(Types.TYPE_OBJECT, chunkSize, isTransient, allocationSettings);
	}

	/**
	 * @param dataType the data type of the values
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true when the values are kept as plain references
	 * @param allocationSettings allocation settings, may be null
	 */
	public SparseChunkedColumn(int dataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		super(dataType, chunkSize, isTransient, allocationSettings);
	}

	/**
	 * @param chunkFactory creates the chunks
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true when the values are kept as plain references
	 * @param allocationSettings allocation settings, may be null
	 */
	public SparseChunkedColumn(IChunkFactory chunkFactory, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		super(chunkFactory, chunkSize, isTransient, allocationSettings);
	}

	@Override
	public int getCapacity() {
		// Writes past the ensured capacity add slots without raising capacity, so the larger of
		// the two is returned.
		return Math.max(capacity, super.getCapacity());
	}

	@Override
	public synchronized int ensureCapacity(int minimumLength) {
		// Holds the same lock as chunkForWrite, so the two never replace the array over each
		// other. The comparison is with the recorded capacity, not the slot count, so a smaller
		// length does nothing.
		if (minimumLength > capacity) {
			final int needed = (minimumLength + chunkSize - 1) >>> chunkOrder;
			if (needed > chunks.length) {
				// Only the slots are added; the chunks come with the first write.
				chunks = Arrays.copyOf(chunks, needed);
			}
			// Recorded rounded up to whole chunks: 2500 rows with size 1024 give 3072.
			capacity = needed << chunkOrder;
		}
		return getCapacity();
	}
}
