package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFactory;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.store.Types;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Chunks of each data type, and their allocation.
 * <p>
 * A chunk of primitive values also records which rows were written: a row never written reads
 * as null (and 0 through the typed reads).
 */
public class Chunks {

	/** Default number of rows of a chunk */
	public static final int DEFAULT_CHUNK_SIZE = 1024;

	/**
	 * The two shared allocators. allocator(boolean) only ever returns one of them.
	 */
	private static final ChunkAllocator ON_HEAP = new ChunkAllocator(true);

	private static final ChunkAllocator OFF_HEAP = new ChunkAllocator(false);

	private Chunks() {
	}

	/**
	 * @param onHeap true for chunks on the heap
	 * @return the allocator of chunks
	 */
	public static ChunkAllocator allocator(boolean onHeap) {
		return onHeap ? ON_HEAP : OFF_HEAP;
	}

	/**
	 * @param dataType a data type, as in {@link Types}
	 * @return the factory of chunks of that type
	 */
	public static IChunkFactory chunkFactory(final int dataType) {
		return new DataTypeChunkFactory(dataType);
	}

	/**
	 * Creates chunks of one data type on the heap.
	 */
	public static class DataTypeChunkFactory implements IChunkFactory, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		/** The data type */
		protected final int dataType;

		/**
		 * @param dataType the data type of the chunks
		 */
		public DataTypeChunkFactory(int dataType) {
			this.dataType = dataType;
		}

		@Override
		public IChunk<?> createChunk(int capacity) {
			// Always allocates on the heap, whatever allocator the caller uses.
			return allocator(true).allocateChunk(dataType, capacity);
		}
	}

	/**
	 * Allocates chunks by data type.
	 */
	public static class ChunkAllocator {

		/** True for chunks on the heap */
		protected final boolean onHeap;

		/**
		 * @param onHeap true for chunks on the heap
		 */
		public ChunkAllocator(boolean onHeap) {
			this.onHeap = onHeap;
		}

		/**
		 * @param dataType a data type, as in {@link Types}
		 * @param capacity number of rows
		 * @return a new empty chunk
		 */
		public IChunk<?> allocateChunk(int dataType, int capacity) {
			// Dictionary types get a ChunkInteger holding positions. This is the IChunkInteger
			// that ChunkDictionary takes as its keys.
			switch (Types.isDictionary(dataType) ? Types.TYPE_INT : dataType) {
			case Types.TYPE_BOOLEAN:
				return new ChunkBoolean(capacity);
			case Types.TYPE_INT:
				return new ChunkInteger(capacity);
			case Types.TYPE_LONG:
				return new ChunkLong(capacity);
			case Types.TYPE_FLOAT:
				return new ChunkFloat(capacity);
			case Types.TYPE_DOUBLE:
				return new ChunkDouble(capacity);
			default:
				// Any other code, including an unknown one, gets an object chunk that keeps the
				// code it was given.
				return new ChunkObject<Object>(dataType, capacity);
			}
		}
	}

	/**
	 * Base of the chunks of primitive values: keeps the bits of the rows written.
	 *
	 * @param <T> the boxed type of the values
	 * @param <A> the type of the array of values
	 */
	public abstract static class APrimitiveChunk<T, A> extends AWritableArray implements IChunk<T> {

		private static final long serialVersionUID = 1L;

		/** The data type, as in {@link Types} */
		protected final int dataType;

		/** The values */
		protected A values;

		/** Bit r set when row r was written */
		protected long[] written;

		/**
		 * @param dataType the data type, as in {@link Types}
		 * @param values the array of values, its length the number of rows
		 */
		protected APrimitiveChunk(int dataType, A values) {
			this.dataType = dataType;
			this.values = values;
			// One bit per row, rounded up to 64-bit words: 1024 rows give 16 words and 100 rows
			// give 2. This relies on values being assigned first, since getCapacity reads its
			// length.
			this.written = new long[(getCapacity() + 63) >>> 6];
		}

		@Override
		public int getDataType() {
			return dataType;
		}

		@Override
		public int getCapacity() {
			return Array.getLength(values);
		}

		@Override
		@SuppressWarnings("unchecked")
		public int ensureCapacity(int minimumLength) {
			final int capacity = getCapacity();
			if (capacity < minimumLength) {
				// Grows to exactly minimumLength with no headroom; growCapacity is where doubling
				// happens. The new rows start unwritten, so they read as null.
				final A grown = (A) Array.newInstance(values.getClass().getComponentType(), minimumLength);
				System.arraycopy(values, 0, grown, 0, capacity);
				values = grown;
				// written is grown after values, so a later markWritten on a new row finds its
				// word.
				growWritten(minimumLength);
			}
			// Never shrinks: a smaller request returns the current capacity.
			return getCapacity();
		}

		/**
		 * @param row a row just written
		 */
		protected void markWritten(int row) {
			// A long shift uses only the low 6 bits of its count, so 1L << row sets bit row % 64.
			// For example, row 70 sets bit 6 of word 1.
			written[row >>> 6] |= 1L << row;
		}

		@Override
		public boolean isNull(int row) {
			// Rows at or past the capacity read as null rather than throwing, because the capacity
			// check runs before written is indexed. Negative rows still throw.
			return row >= getCapacity() || (written[row >>> 6] & (1L << row)) == 0;
		}

		private void growWritten(int capacity) {
			final int words = (capacity + 63) >>> 6;
			// written only ever grows, so it can hold more words than the capacity needs.
			if (words > written.length) {
				written = Arrays.copyOf(written, words);
			}
		}

		@Override
		public void write(int row, Object value) {
			if (value == null) {
				// Clears the bit and resets the slot to the default (0 or false) by copying from a
				// fresh one-element array. Typed reads and adds on this row then see 0.
				written[row >>> 6] &= ~(1L << row);
				System.arraycopy(Array.newInstance(values.getClass().getComponentType(), 1), 0, values, row, 1);
			} else {
				// The typed writer stores the value and sets the row's bit.
				writeBoxed(row, value);
			}
		}

		/**
		 * @param row a row
		 * @param value a value, not null
		 */
		protected abstract void writeBoxed(int row, Object value);

		@Override
		@SuppressWarnings("unchecked")
		public T read(int row) {
			// An unwritten row reads as null even though its slot holds 0.
			return isNull(row) ? null : (T) readBoxed(row);
		}

		private Object readBoxed(int row) {
			return Array.get(values, row);
		}
	}

	/** Chunk of booleans */
	public static class ChunkBoolean extends APrimitiveChunk<Boolean, boolean[]> {
		private static final long serialVersionUID = 1L;
		/** @param capacity number of rows */
		public ChunkBoolean(int capacity) {
			super(Types.TYPE_BOOLEAN, new boolean[capacity]);
		}
		@Override
		public boolean readBoolean(int row) {
			// Typed reads skip the written bit: an unwritten row reads as false, not null, and a
			// row past the capacity throws instead of reading as null.
			return values[row];
		}
		@Override
		public void writeBoolean(int row, boolean value) {
			values[row] = value;
			// The bit is set only after the store succeeds, so an out-of-range row leaves written
			// untouched.
			markWritten(row);
		}
		@Override
		protected void writeBoxed(int row, Object value) {
			writeBoolean(row, (Boolean) value);
		}
	}

	/** Chunk of ints */
	public static class ChunkInteger extends APrimitiveChunk<Integer, int[]> implements IChunkInteger {
		private static final long serialVersionUID = 1L;
		/** @param capacity number of rows */
		public ChunkInteger(int capacity) {
			super(Types.TYPE_INT, new int[capacity]);
		}
		@Override
		public int readInt(int row) {
			return values[row];
		}
		@Override
		public long readLong(int row) {
			return values[row];
		}
		@Override
		public float readFloat(int row) {
			return values[row];
		}
		@Override
		public double readDouble(int row) {
			return values[row];
		}
		/**
		 * writeLong is not overridden. It boxes and goes through writeBoxed, which keeps only the
		 * int value.
		 */
		@Override
		public void writeInt(int row, int value) {
			values[row] = value;
			markWritten(row);
		}
		@Override
		public void addInt(int row, int value) {
			// Reads the slot directly, so an unwritten or nulled row counts as 0 and becomes
			// written. The sum wraps on overflow.
			writeInt(row, values[row] + value);
		}
		@Override
		protected void writeBoxed(int row, Object value) {
			// A non-Number throws ClassCastException. Other numbers are narrowed, so 2.7 is stored
			// as 2.
			writeInt(row, ((Number) value).intValue());
		}
	}

	/** Chunk of longs */
	public static class ChunkLong extends APrimitiveChunk<Long, long[]> {
		private static final long serialVersionUID = 1L;
		/** @param capacity number of rows */
		public ChunkLong(int capacity) {
			super(Types.TYPE_LONG, new long[capacity]);
		}
		@Override
		public int readInt(int row) {
			// The cast keeps only the low 32 bits.
			return (int) values[row];
		}
		@Override
		public long readLong(int row) {
			return values[row];
		}
		@Override
		public float readFloat(int row) {
			// Longs past 2^24 in magnitude can lose precision as floats.
			return values[row];
		}
		@Override
		public double readDouble(int row) {
			return values[row];
		}
		@Override
		public void writeLong(int row, long value) {
			values[row] = value;
			markWritten(row);
		}
		@Override
		public void writeInt(int row, int value) {
			// Int writes are widened and stored as longs, so they mark the row too.
			writeLong(row, value);
		}
		@Override
		public void addLong(int row, long value) {
			writeLong(row, values[row] + value);
		}
		@Override
		protected void writeBoxed(int row, Object value) {
			writeLong(row, ((Number) value).longValue());
		}
	}

	/** Chunk of floats */
	public static class ChunkFloat extends APrimitiveChunk<Float, float[]> {
		private static final long serialVersionUID = 1L;
		/** @param capacity number of rows */
		public ChunkFloat(int capacity) {
			super(Types.TYPE_FLOAT, new float[capacity]);
		}
		/**
		 * readInt and readLong are inherited. They box through read(int), so an unwritten row
		 * gives 0 and 2.9f reads as 2.
		 */
		@Override
		public float readFloat(int row) {
			return values[row];
		}
		@Override
		public double readDouble(int row) {
			return values[row];
		}
		@Override
		public void writeFloat(int row, float value) {
			values[row] = value;
			markWritten(row);
		}
		@Override
		public void addFloat(int row, float value) {
			writeFloat(row, values[row] + value);
		}
		@Override
		protected void writeBoxed(int row, Object value) {
			writeFloat(row, ((Number) value).floatValue());
		}
	}

	/** Chunk of doubles */
	public static class ChunkDouble extends APrimitiveChunk<Double, double[]> {
		private static final long serialVersionUID = 1L;
		/** @param capacity number of rows */
		public ChunkDouble(int capacity) {
			super(Types.TYPE_DOUBLE, new double[capacity]);
		}
		/**
		 * readInt and readLong are inherited. They box through read(int) and truncate, as in
		 * ChunkFloat.
		 */
		@Override
		public double readDouble(int row) {
			return values[row];
		}
		@Override
		public float readFloat(int row) {
			// The narrowing rounds to the nearest float.
			return (float) values[row];
		}
		@Override
		public void writeDouble(int row, double value) {
			values[row] = value;
			markWritten(row);
		}
		@Override
		public void writeFloat(int row, float value) {
			// Float writes are widened and stored as doubles, so they mark the row too.
			writeDouble(row, value);
		}
		@Override
		public void addDouble(int row, double value) {
			writeDouble(row, values[row] + value);
		}
		@Override
		protected void writeBoxed(int row, Object value) {
			writeDouble(row, ((Number) value).doubleValue());
		}
	}

	/**
	 * Chunk of objects.
	 *
	 * @param <T> the type of the values
	 */
	public static class ChunkObject<T> extends AWritableArray implements IChunk<T> {
		private static final long serialVersionUID = 1L;
		/** The data type */
		protected final int dataType;
		/** The values */
		protected Object[] values;
		/**
		 * @param dataType the data type
		 * @param capacity number of rows
		 */
		public ChunkObject(int dataType, int capacity) {
			this.dataType = dataType;
			this.values = new Object[capacity];
		}
		@Override
		public int getDataType() {
			return dataType;
		}
		@Override
		public int getCapacity() {
			return values.length;
		}
		@Override
		public int ensureCapacity(int minimumLength) {
			if (values.length < minimumLength) {
				// Grows to exactly minimumLength; the new slots are null.
				values = Arrays.copyOf(values, minimumLength);
			}
			return values.length;
		}
		@Override
		@SuppressWarnings("unchecked")
		public T read(int row) {
			// A row past the capacity reads as null. A negative row still throws.
			return row < values.length ? (T) values[row] : null;
		}
		@Override
		public void write(int row, Object value) {
			// Any object is stored without checking it against dataType. A stored null makes the
			// inherited isNull return true.
			values[row] = value;
		}
	}
}
