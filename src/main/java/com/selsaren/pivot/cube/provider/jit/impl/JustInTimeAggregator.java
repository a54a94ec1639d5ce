package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IPartitionedGenericResultAcceptor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Aggregates the facts returned by a datastore query into the aggregates of the points of a
 * scope.
 * <p>
 * The query selects, for each record, the fields of the wildcard coordinates of the scope
 * (the group by fields) and the fields of the aggregated measures. Each record contributes to the
 * point of the scope whose wildcard coordinates are the values of its group by fields: the first
 * contribution to a point is copied in its aggregates, the following ones are aggregated to them
 * with the aggregation function of each measure.
 */
public class JustInTimeAggregator {

	/** Check the interruption of the query every 1024 records */
	protected static final int INTERRUPTION_MASK = 0x3FF;

	/** The dictionaries of the fields, by field name */
	protected final Map<String, IDictionary<Object>> fieldDictionaries;

	/** For each datastore expression, the name of the field it reads */
	protected final Map<String, String> fieldExpressionToName;

	/** For each field name, its datastore expression */
	protected final Map<String, String> fieldNameToExpression;

	/** The aggregated measures */
	protected final IAggregatedMeasure<?, ?>[] measures;

	/** The scope of the retrieval */
	protected final IScopeLocation scope;

	/**
	 * Constructor.
	 *
	 * @param fieldDictionaries the dictionaries of the fields, by field name
	 * @param fieldExpressionToName for each datastore expression, the name of the field it reads
	 * @param measures the aggregated measures to compute
	 * @param scope the scope of the retrieval
	 */
	public JustInTimeAggregator(
			Map<String, IDictionary<Object>> fieldDictionaries,
			Map<String, String> fieldExpressionToName,
			Collection<? extends IAggregatedMeasure<?, ?>> measures,
			IScopeLocation scope) {
		this.fieldDictionaries = fieldDictionaries == null ? Collections.<String, IDictionary<Object>> emptyMap() : fieldDictionaries;
		this.fieldExpressionToName = fieldExpressionToName == null ? Collections.<String, String> emptyMap() : fieldExpressionToName;
		// This reverses the expression map. When two expressions read the same field name, the one
		// iterated last wins.
		final Map<String, String> nameToExpression = new HashMap<>();
		for (Map.Entry<String, String> e : this.fieldExpressionToName.entrySet()) {
			nameToExpression.put(e.getValue(), e.getKey());
		}
		this.fieldNameToExpression = nameToExpression;
		this.measures = measures == null ? new IAggregatedMeasure<?, ?>[0] : measures.toArray(new IAggregatedMeasure<?, ?>[measures.size()]);
		this.scope = scope;
	}

	/**
	 * @return the scope of the retrieval
	 */
	public IScopeLocation getScope() {
		return scope;
	}

	/**
	 * @return the dictionaries of the fields, by field name
	 */
	public Map<String, IDictionary<Object>> getFieldDictionaries() {
		return fieldDictionaries;
	}

	/**
	 * Aggregates all the records of a cursor.
	 *
	 * @param cursor the result of the datastore query
	 * @return the aggregates of the points of the scope the records contribute to
	 */
	public IInternalAggregatesRetrievalResult aggregateCursor(ICursor cursor) {
		final PointListRetrievalResult result = new PointListRetrievalResult(scope, measures);
		if (cursor == null) {
			return result;
		}
		final IRecordFormat format = cursor.getRecordFormat();
		final IAggregateStore store = result.getAggregates();

		// The bindings read the current record, whatever the source row they are given
		final CurrentRecord current = new CurrentRecord();
		final int numColumns = store.getColumnCount();
		final IAggregationBinding[] bindings = new IAggregationBinding[numColumns];
		final int countColumn = store.getCountColumnIndex();
		for (int c = 0; c < numColumns; ++c) {
			if (c == countColumn) {
				// The count column is bound without a source field and is not looked up in the
				// record format.
				bindings[c] = store.bindSource(null, c);
			} else {
				final int field = fieldIndex(format, store.getColumnInputFieldName(c));
				// A measure whose field is not selected receives no contribution
				bindings[c] = field < 0 ? null : store.bindSource(new CurrentRecordField(current, field), c);
			}
		}

		final int[] coordinateFields = coordinateFields(format);
		final IPointLocationBuilder builder = scope.createBuilder();
		// The rows that already received a contribution
		final BitSet contributed = new BitSet();
		long count = 0L;
		while (cursor.next()) {
			// The count is incremented before the test, so the first check happens at the 1024th
			// record and then every 1024 records. A cursor of fewer records is never checked.
			if ((++count & INTERRUPTION_MASK) == 0) {
				InterruptionUtil.checkInterruption();
			}
			final IRecordReader record = cursor.getRecord();
			current.record = record;

			for (int i = 0; i < coordinateFields.length; ++i) {
				if (coordinateFields[i] >= 0) {
					builder.setCoordinate(i, record.read(coordinateFields[i]));
				}
			}
			// The builder is not reset between records. A wildcard with field -1 is never set
			// here, so it keeps the coordinate the builder was created with.
			final ILocation point = builder.buildWithoutReset();

			final int row = result.mapLocation(point);
			if (row < 0) {
				// The point is out of the scope
				continue;
			}
			// The store must hold the row before any binding writes to it.
			if (row >= store.capacity()) {
				store.ensureCapacity(row + 1);
			}
			// The bit set is local to this call, so each cursor starts empty. The first record
			// that maps to a row copies its values over whatever the row held, and only the later
			// records are aggregated to it.
			final boolean isNew = !contributed.get(row);
			contributed.set(row);
			for (IAggregationBinding binding : bindings) {
				if (binding != null) {
					if (isNew) {
						// Source row 0 is arbitrary: the measure bindings read through
						// CurrentRecordField, which ignores the row and reads the record set just
						// above.
						binding.copy(0, row);
					} else {
						binding.aggregate(0, row);
					}
				}
			}
		}
		// Releases the last record. Reading through the bindings after this would dereference a
		// null record.
		current.record = null;
		return result;
	}

	/**
	 * Creates the acceptor of the results of a query submitted asynchronously: the result of
	 * each partition is aggregated and handed to the given acceptor.
	 *
	 * @param resultAcceptor the acceptor of the aggregates
	 * @return the acceptor of the records
	 */
	public IPartitionedResultAcceptor getQueryAcceptor(final IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor) {
		return new IPartitionedResultAcceptor() {

			@Override
			public void onResult(int partitionId, ICursor partitionResult) {
				// Every partition gets its own result from aggregateCursor. A point that appears
				// in several partitions has aggregates in each result, and combining them is left
				// to the given acceptor.
				resultAcceptor.onResult(partitionId, aggregateCursor(partitionResult));
			}

			@Override
			public void complete() throws Exception {
				resultAcceptor.complete();
			}

			@Override
			public void completeExceptionally(Throwable ex) {
				resultAcceptor.completeExceptionally(ex);
			}
		};
	}

	/**
	 * For each wildcard of the scope, the field of the records that holds its coordinate.
	 *
	 * @param format the format of the records
	 * @return the field of each wildcard, -1 for a wildcard without field
	 */
	protected int[] coordinateFields(IRecordFormat format) {
		final int[] wildcards = scope.getWildcards();
		final int numWildcards = wildcards == null ? 0 : wildcards.length;
		final int[] fields = new int[numWildcards];
		final IHierarchicalMapping mapping = scope.getHierarchicalMapping();
		// Without a mapping, every wildcard counts as standard.
		final int numStandard = mapping == null ? Integer.MAX_VALUE : mapping.getStandardCoordinateCount();
		final int numFields = format == null ? 0 : format.getFieldCount();
		// The group by fields come first, in the order of the standard wildcards
		int position = 0;
		for (int i = 0; i < numWildcards; ++i) {
			if (wildcards[i] >= numStandard) {
				fields[i] = -1;
				continue;
			}
			int field = -1;
			final String fieldName = levelFieldName(mapping, wildcards[i]);
			if (fieldName != null) {
				field = fieldIndex(format, fieldName);
			}
			// When the level's field is unknown or not selected, this falls back to the field at
			// the wildcard's rank among the standard wildcards. With wildcards [2, 5, 7] and 6
			// standard coordinates, 7 gets -1, and if the field of 5 is not found, 5 reads field
			// 1.
			if (field < 0 && position < numFields) {
				field = position;
			}
			fields[i] = field;
			// The rank counts every standard wildcard, including those whose field was found by
			// name.
			++position;
		}
		return fields;
	}

	/**
	 * @param mapping the mapping of the provider
	 * @param coordinate a coordinate
	 * @return the name of the field of the level of the coordinate, null when unknown
	 */
	protected static String levelFieldName(IHierarchicalMapping mapping, int coordinate) {
		if (mapping == null) {
			return null;
		}
		final ILevelInfo level = mapping.getLevelInfo(coordinate);
		if (level == null) {
			return null;
		}
		final IField field = level.getField();
		return field == null || field.getProperty() == null ? null : field.getProperty().getName();
	}

	/**
	 * @param format the format of the records
	 * @param fieldName the name of a field
	 * @return the index of the field in the records, -1 when it is not selected
	 */
	protected int fieldIndex(IRecordFormat format, String fieldName) {
		if (format == null || fieldName == null) {
			return -1;
		}
		// The datastore expression of the field is tried first, then the field name itself.
		final String expression = fieldNameToExpression.get(fieldName);
		int index = expression == null ? -1 : format.getFieldIndex(expression);
		if (index < 0) {
			index = format.getFieldIndex(fieldName);
		}
		return index;
	}

	/** Holder of the record being aggregated */
	protected static class CurrentRecord {
		/** The record */
		protected IRecordReader record;
	}

	/**
	 * Reads a field of the record being aggregated, whatever the row.
	 */
	protected static class CurrentRecordField implements IArrayReader {

		/** The holder of the record */
		protected final CurrentRecord current;

		/** The field */
		protected final int field;

		/**
		 * @param current the holder of the record
		 * @param field the field
		 */
		protected CurrentRecordField(CurrentRecord current, int field) {
			this.current = current;
			this.field = field;
		}

		@Override
		public Object read(int row) {
			// The row is ignored: every read goes to the record the holder points at, which must
			// not be null at that time.
			return current.record.read(field);
		}

		@Override
		public boolean isNull(int row) {
			return current.record.isNull(field);
		}

		@Override
		public boolean readBoolean(int row) {
			return current.record.readBoolean(field);
		}

		@Override
		public int readInt(int row) {
			return current.record.readInt(field);
		}

		@Override
		public long readLong(int row) {
			return current.record.readLong(field);
		}

		@Override
		public float readFloat(int row) {
			return current.record.readFloat(field);
		}

		@Override
		public double readDouble(int row) {
			return current.record.readDouble(field);
		}
	}

}
