package com.selsaren.column.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFactory;
import com.selsaren.chunk.impl.AWritableArray;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.column.IColumn;
import com.selsaren.store.Types;

import java.util.Arrays;

/**
 * Column made of chunks of a fixed number of rows, created by a chunk factory. Growing adds
 * chunks and never moves the rows already written.
 *
 * @param <T> the type of the values
 */
public class ChunkedColumn<T> extends AWritableArray implements IColumn<T> {

	private static final long serialVersionUID = 1L;

	/** Creates the chunks */
	protected final IChunkFactory chunkFactory;

	/** Number of rows of a chunk, a power of two */
	protected final int chunkSize;

	/** log2 of the chunk size */
	protected final int chunkOrder;

	/** True when the values are kept as plain references */
	protected final boolean isTransient;

	/** Allocation settings of the values, may be null */
	protected final IAllocationSettings allocationSettings;

	/** The chunks */
	protected volatile IChunk<?>[] chunks = new IChunk<?>[0];

	/**
	 * Creates a column of objects.
	 *
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true when the values are kept as plain references
	 * @param allocationSettings allocation settings, may be null
	 */
	public ChunkedColumn(int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		this(Types.TYPE_OBJECT, chunkSize, isTransient, allocationSettings);
	}

	/**
	 * @param dataType the data type of the values
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true when the values are kept as plain references
	 * @param allocationSettings allocation settings, may be null
	 */
	public ChunkedColumn(int dataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		this(Chunks.chunkFactory(dataType), chunkSize, isTransient, allocationSettings);
	}

	/**
	 * @param chunkFactory creates the chunks
	 * @param chunkSize number of rows of a chunk
	 * @param isTransient true when the values are kept as plain references
	 * @param allocationSettings allocation settings, may be null
	 */
	public ChunkedColumn(IChunkFactory chunkFactory, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		this.chunkFactory = chunkFactory;
		// Rounds the chunk size up to a power of two: 1000 gives order 10 and size 1024, 1024
		// stays 1024, and 1 or less gives order 0 and size 1.
		this.chunkOrder = 32 - Integer.numberOfLeadingZeros(Math.max(1, chunkSize) - 1);
		// The shifts and masks below rely on this size being a power of two.
		this.chunkSize = 1 << chunkOrder;
		this.isTransient = isTransient;
		this.allocationSettings = allocationSettings;
	}

	/**
	 * @return the factory of the chunks
	 */
	public IChunkFactory getChunkFactory() {
		return chunkFactory;
	}

	/**
	 * @param row a row
	 * @return the chunk holding the row, null when none
	 */
	protected IChunk<?> chunk(int row) {
		// The volatile array is read once, so the length check and the index use the same array.
		final IChunk<?>[] chunks = this.chunks;
		final int c = row >>> chunkOrder;
		return c < chunks.length ? chunks[c] : null;
	}

	/**
	 * @param row a row
	 * @return the chunk holding the row, created when missing
	 */
	protected IChunk<?> chunkForWrite(int row) {
		final int c = row >>> chunkOrder;
		IChunk<?>[] chunks = this.chunks;
		// This path takes no lock. The check is repeated under the lock because another writer may
		// have grown the array or created the chunk in the meantime.
		if (c >= chunks.length || chunks[c] == null) {
			synchronized (this) {
				chunks = this.chunks;
				if (c >= chunks.length) {
					// The copy keeps the existing chunk objects, so rows already written stay
					// where they are. Only slot c gets a chunk; other new slots stay null.
					chunks = Arrays.copyOf(chunks, c + 1);
				}
				if (chunks[c] == null) {
					chunks[c] = chunkFactory.createChunk(chunkSize);
				}
				// The volatile write publishes the new array, or the new chunk in the same array,
				// to readers on other threads.
				this.chunks = chunks;
			}
		}
		return chunks[c];
	}

	/**
	 * @param row a row
	 * @return the row within its chunk
	 */
	protected int offset(int row) {
		// With order 10, row 2500 lies in chunk 2 at offset 452.
		return row & (chunkSize - 1);
	}

	@Override
	public int getCapacity() {
		// Counts every slot, including slots left null by a write far past the end.
		return chunks.length << chunkOrder;
	}

	@Override
	public synchronized int ensureCapacity(int minimumLength) {
		// Rounds up to whole chunks: 2500 rows with size 1024 need 3 chunks. The unsigned shift
		// keeps the count right when the sum passes Integer.MAX_VALUE.
		final int needed = (minimumLength + chunkSize - 1) >>> chunkOrder;
		IChunk<?>[] chunks = this.chunks;
		if (needed > chunks.length) {
			chunks = Arrays.copyOf(chunks, needed);
			// Starts at 0 so that slots left null by earlier writes are filled too.
			for (int c = 0; c < needed; ++c) {
				if (chunks[c] == null) {
					chunks[c] = chunkFactory.createChunk(chunkSize);
				}
			}
			this.chunks = chunks;
		}
		return getCapacity();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T read(int row) {
		final IChunk<?> chunk = chunk(row);
		// Rows past the last chunk read null, and the primitive reads below return false or zero.
		return chunk == null ? null : (T) chunk.read(offset(row));
	}

	@Override
	public boolean isNull(int row) {
		final IChunk<?> chunk = chunk(row);
		return chunk == null || chunk.isNull(offset(row));
	}

	@Override
	public void write(int row, Object value) {
		chunkForWrite(row).write(offset(row), value);
	}

	@Override
	public boolean readBoolean(int row) {
		final IChunk<?> chunk = chunk(row);
		return chunk != null && chunk.readBoolean(offset(row));
	}

	@Override
	public int readInt(int row) {
		final IChunk<?> chunk = chunk(row);
		return chunk == null ? 0 : chunk.readInt(offset(row));
	}

	@Override
	public long readLong(int row) {
		final IChunk<?> chunk = chunk(row);
		return chunk == null ? 0L : chunk.readLong(offset(row));
	}

	@Override
	public float readFloat(int row) {
		final IChunk<?> chunk = chunk(row);
		return chunk == null ? 0f : chunk.readFloat(offset(row));
	}

	@Override
	public double readDouble(int row) {
		final IChunk<?> chunk = chunk(row);
		return chunk == null ? 0d : chunk.readDouble(offset(row));
	}

	@Override
	public void writeBoolean(int row, boolean value) {
		chunkForWrite(row).writeBoolean(offset(row), value);
	}

	@Override
	public void writeInt(int row, int value) {
		chunkForWrite(row).writeInt(offset(row), value);
	}

	@Override
	public void writeLong(int row, long value) {
		chunkForWrite(row).writeLong(offset(row), value);
	}

	@Override
	public void writeFloat(int row, float value) {
		chunkForWrite(row).writeFloat(offset(row), value);
	}

	@Override
	public void writeDouble(int row, double value) {
		chunkForWrite(row).writeDouble(offset(row), value);
	}

	@Override
	public void addInt(int row, int value) {
		chunkForWrite(row).addInt(offset(row), value);
	}

	@Override
	public void addLong(int row, long value) {
		chunkForWrite(row).addLong(offset(row), value);
	}

	@Override
	public void addFloat(int row, float value) {
		chunkForWrite(row).addFloat(offset(row), value);
	}

	@Override
	public void addDouble(int row, double value) {
		chunkForWrite(row).addDouble(offset(row), value);
	}
}
