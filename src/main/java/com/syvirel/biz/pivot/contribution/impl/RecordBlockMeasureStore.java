package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.column.IColumn;
import com.selsaren.store.impl.AColumnarTable;
import com.selsaren.store.record.IRecordBlock;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The measure fields of a block of contributed records, read through the accessors of the
 * measures: one column per measure field (named after the field) and the "update" column, which
 * holds the timestamp of the contribution for every record.
 */
public class RecordBlockMeasureStore extends AColumnarTable implements Serializable {
	private static final long serialVersionUID = 4474930520860437346L;

	/** The name of the timestamp column. */
	public static final String TIMESTAMP_COLUMN = "update";

	/** The records. */
	protected final IRecordBlock<?> contributions;

	/** The columns. */
	protected final IColumn<?>[] columns;

	/** Column name -&gt; column index. */
	protected final Map<String, Integer> columnIndexes = new HashMap<>();

	/**
	 * Builds the store of a block of records.
	 *
	 * @param contributions the records
	 * @param timestamp the timestamp of the contribution
	 * @param measureAccessors the accessor of the field of each measure
	 * @param aggregatedMeasures the measures, in the order of their accessors
	 */
	public RecordBlockMeasureStore(IRecordBlock<?> contributions, ITimestamp timestamp, IProperty[] measureAccessors,
			IAggregatedMeasure<?, ?>[] aggregatedMeasures) {
		this.contributions = contributions;
		// Column i reads measureAccessors[i], and the timestamp column comes last. With 3
		// accessors, the measure columns are 0, 1 and 2 and the timestamp column is 3.
		// aggregatedMeasures must be at least as long as measureAccessors.
		this.columns = new IColumn<?>[measureAccessors.length + 1];
		for (int i = 0; i < measureAccessors.length; i++) {
			columns[i] = new AccessorColumn(contributions, measureAccessors[i]);
			// If two measures share a field name, the name maps to the later column.
			columnIndexes.put(aggregatedMeasures[i].getFieldName(), i);
		}
		// The row count is taken once here, while the accessor columns ask the block on every
		// call.
		columns[measureAccessors.length] = new TimestampColumn(timestamp, contributions.size());
		// This is put after the measures, so a measure field named "update" resolves to the
		// timestamp column.
		columnIndexes.put(TIMESTAMP_COLUMN, measureAccessors.length);
	}

	@Override
	public IColumn<?> getColumn(int index) {
		return columns[index];
	}

	@Override
	public int getColumnIndex(String columnName) {
		final Integer index = columnIndexes.get(columnName);
		// An unknown name gives -1 rather than an exception.
		return null == index ? -1 : index;
	}

	/** Base class of the read only columns of the store. */
	protected abstract static class AReadOnlyColumn implements IColumn<Object> {
		private static final long serialVersionUID = 1L;

		/** @return the number of rows */
		protected abstract int size();

		@Override
		public boolean isNull(int row) {
			return null == read(row);
		}

		@Override
		public boolean readBoolean(int row) {
			final Object value = read(row);
			// Null and non-Boolean values read as false. The numeric reads below give 0 for null
			// or non-numeric values. Narrowing follows Number, so 2.9 read as an int gives 2.
			return value instanceof Boolean && (Boolean) value;
		}

		@Override
		public int readInt(int row) {
			final Object value = read(row);
			return value instanceof Number ? ((Number) value).intValue() : 0;
		}

		@Override
		public long readLong(int row) {
			final Object value = read(row);
			return value instanceof Number ? ((Number) value).longValue() : 0L;
		}

		@Override
		public float readFloat(int row) {
			final Object value = read(row);
			return value instanceof Number ? ((Number) value).floatValue() : 0f;
		}

		@Override
		public double readDouble(int row) {
			final Object value = read(row);
			return value instanceof Number ? ((Number) value).doubleValue() : 0d;
		}

		@Override
		public int getCapacity() {
			// The capacity is always the row count. The ensure and grow calls never enlarge it.
			return size();
		}

		@Override
		public int ensureCapacity(int minimumLength) {
			return size();
		}

		@Override
		public int growCapacity(int minimumLength) {
			return size();
		}

		/**
		 * Every write and add method throws this, whatever the row.
		 */
		private static UnsupportedOperationException readOnly() {
			return new UnsupportedOperationException("The measures of contributed records are read only");
		}

		@Override
		public void write(int row, Object value) {
			throw readOnly();
		}

		@Override
		public void writeBoolean(int row, boolean value) {
			throw readOnly();
		}

		@Override
		public void writeInt(int row, int value) {
			throw readOnly();
		}

		@Override
		public void writeLong(int row, long value) {
			throw readOnly();
		}

		@Override
		public void writeFloat(int row, float value) {
			throw readOnly();
		}

		@Override
		public void writeDouble(int row, double value) {
			throw readOnly();
		}

		@Override
		public void addInt(int row, int value) {
			throw readOnly();
		}

		@Override
		public void addLong(int row, long value) {
			throw readOnly();
		}

		@Override
		public void addFloat(int row, float value) {
			throw readOnly();
		}

		@Override
		public void addDouble(int row, double value) {
			throw readOnly();
		}
	}

	/** The column of a measure field, read through its accessor. */
	protected static class AccessorColumn extends AReadOnlyColumn {
		private static final long serialVersionUID = 1L;

		/** The records. */
		protected final IRecordBlock<?> records;

		/** The accessor of the field. */
		protected final IProperty accessor;

		/**
		 * @param records the records
		 * @param accessor the accessor of the field
		 */
		protected AccessorColumn(IRecordBlock<?> records, IProperty accessor) {
			this.records = records;
			this.accessor = accessor;
		}

		@Override
		protected int size() {
			return records.size();
		}

		@Override
		public Object read(int row) {
			try {
				return accessor.getValue(records.get(row));
			} catch (QuartetException e) {
				// The checked exception is rethrown unchecked, with a message naming the accessor
				// and the row.
				throw new QuartetRuntimeException("Cannot read " + accessor.getName() + " in the contribution " + row, e);
			}
		}
	}

	/** The column of the timestamp of the contribution. */
	protected static class TimestampColumn extends AReadOnlyColumn {
		private static final long serialVersionUID = 1L;

		/** The timestamp. */
		protected final ITimestamp timestamp;

		/** The number of rows. */
		protected final int size;

		/**
		 * @param timestamp the timestamp
		 * @param size the number of rows
		 */
		protected TimestampColumn(ITimestamp timestamp, int size) {
			this.timestamp = timestamp;
			this.size = size;
		}

		@Override
		protected int size() {
			return size;
		}

		@Override
		public Object read(int row) {
			// Every row, in range or not, reads the same timestamp object.
			return timestamp;
		}

		@Override
		public long readLong(int row) {
			// Only readLong is overridden here. The other typed reads go through read(), which
			// returns the timestamp object itself.
			return timestamp.getDate().getTime();
		}
	}
}
