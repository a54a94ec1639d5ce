package com.selsaren.store.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.ARecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A block of records held column by column in chunks: row i of the block is row i of each
 * chunk.
 *
 */
public class ChunkSetRecordBlock extends ChunkArray implements IRecordBlock<IRecordReader> {

	protected final IRecordFormat format;
	protected final int size;

	/**
	 * @param format the format of the records
	 * @param columns one chunk per field of the format
	 * @param size the number of records
	 */
	public ChunkSetRecordBlock(IRecordFormat format, IChunk<?>[] columns, int size) {
		// Column i is named after field i of the format, so the chunks must come in the same order
		// as the format's fields.
		super(columns, format.getFieldNames().toArray(new String[0]));
		this.format = format;
		this.size = size;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	@Override
	public IRecordReader get(final int row) {
		// Rows are checked against the block size, not against the chunk lengths, which may be
		// larger.
		if (row < 0 || row >= size) {
			throw new IndexOutOfBoundsException("Row " + row + " of " + size);
		}
		return new ARecordReader() {

			@Override
			public IRecordFormat getFormat() {
				return format;
			}

			@Override
			public Object read(int position) {
				// The reader keeps only the row number and reads the chunk on every call, so
				// values are read when asked for, not when get is called.
				return columns[position].read(row);
			}

			@Override
			public boolean isNull(int position) {
				return columns[position].isNull(row);
			}
		};
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		return new Iterator<IRecordReader>() {
			int row = 0;

			@Override
			public boolean hasNext() {
				return row < size;
			}

			@Override
			public IRecordReader next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// The row is advanced after it is read, so the first call returns row 0.
				return get(row++);
			}
		};
	}

}
