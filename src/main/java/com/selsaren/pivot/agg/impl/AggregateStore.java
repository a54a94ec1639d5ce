package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.CountFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.store.Types;
import com.selsaren.store.impl.AColumnarTable;
import com.selsaren.store.impl.ChunkSetStatistics;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The aggregates of a set of measures, one chunked column per measure, one row per aggregate.
 * The store always has a count column (the contributors count): a row whose count is 0 holds no
 * aggregate.
 */
public class AggregateStore extends AColumnarTable implements IAggregateStore {
	private static final long serialVersionUID = -1740893316919302581L;

	/** The default number of rows of a chunk. */
	public static final int DEFAULT_CHUNK_SIZE = 1024;

	/** The name of the count column. */
	public static final String COUNT_COLUMN = IMeasureHierarchy.COUNT_ID;

	/** The number of buckets of the histogram of the use of the chunks. */
	protected static final int HISTOGRAM_BUCKETS = 10;

	/** The measures of the columns, null for the count column when no measure holds it. */
	protected final IAggregatedMeasure<?, ?>[] measures;

	/** The aggregation of each column. */
	protected final IAggregation[] aggregations;

	/** The names of the columns. */
	protected final List<String> columnNames;

	/** Column name -&gt; column index. */
	protected final Map<String, Integer> columnIndexes;

	/** The columns. */
	protected final IColumn<?>[] columns;

	/** The index of the count column. */
	protected final int countColumnIndex;

	/** The number of rows of a chunk. */
	protected final int chunkSize;

	/** Whether the store is transient. */
	protected final boolean isTransient;

	/** The size of the blocks of the vector measures. */
	protected final int vectorBlockSize;

	/** The ratio of free space under which vector blocks are compacted. */
	protected final double vectorsCompactLimit;

	/** The rows freed for reuse. */
	protected final TIntArrayList freedRows = new TIntArrayList();

	/**
	 * Builds a store.
	 *
	 * @param measures the measures
	 * @param chunkSize the number of rows of a chunk
	 * @param isTransient whether the store is transient
	 * @param vectorBlockSize the size of the blocks of the vector measures
	 * @param vectorsCompactLimit the ratio of free space under which vector blocks are compacted
	 */
	public AggregateStore(List<? extends IAggregatedMeasure<?, ?>> measures, int chunkSize, boolean isTransient, int vectorBlockSize,
			double vectorsCompactLimit) {
		this.chunkSize = chunkSize;
		this.isTransient = isTransient;
		this.vectorBlockSize = vectorBlockSize;
		this.vectorsCompactLimit = vectorsCompactLimit;

		// A measure named like the count column becomes the count column; the first such measure
		// wins.
		int countIndex = -1;
		for (int i = 0; i < measures.size(); i++) {
			if (COUNT_COLUMN.equals(measures.get(i).getName())) {
				countIndex = i;
				break;
			}
		}
		// Without such a measure, one column is appended for the count. For example, 3 measures
		// give 4 columns, with the count at index 3.
		final int numColumns = countIndex >= 0 ? measures.size() : measures.size() + 1;
		this.measures = new IAggregatedMeasure<?, ?>[numColumns];
		this.aggregations = new IAggregation[numColumns];
		this.columns = new IColumn<?>[numColumns];
		this.columnNames = new ArrayList<>(numColumns);
		this.columnIndexes = new HashMap<>();
		// Column i is measure i, in list order.
		for (int i = 0; i < measures.size(); i++) {
			this.measures[i] = measures.get(i);
			this.aggregations[i] = measures.get(i).getAggregation();
			this.columnNames.add(measures.get(i).getName());
		}
		if (countIndex < 0) {
			// The count column of the contributors, which no measure describes here.
			countIndex = numColumns - 1;
			// measures[countIndex] stays null. getColumnInputFieldName then reads the
			// aggregation's field name, and measureList skips this column.
			this.aggregations[countIndex] = new CountFunction().createAggregation(IMeasureHierarchy.COUNT_NAME, Types.TYPE_LONG);
			this.columnNames.add(COUNT_COLUMN);
		}
		this.countColumnIndex = countIndex;
		for (int i = 0; i < numColumns; i++) {
			// With duplicate names, the later column wins in the map.
			columnIndexes.put(columnNames.get(i), i);
			columns[i] = new ChunkedColumn<Object>(aggregations[i], chunkSize, isTransient, null);
		}
	}

	/**
	 * Builds a store whose columns are views of the columns of another one.
	 */
	protected AggregateStore(AggregateStore parent, int[] keptColumns) {
		// The columns are shared with the parent, so writes show in both. countColumnIndex is -1
		// when keptColumns omits the parent's count column.
		this.chunkSize = parent.chunkSize;
		this.isTransient = parent.isTransient;
		this.vectorBlockSize = parent.vectorBlockSize;
		this.vectorsCompactLimit = parent.vectorsCompactLimit;
		final int numColumns = keptColumns.length;
		this.measures = new IAggregatedMeasure<?, ?>[numColumns];
		this.aggregations = new IAggregation[numColumns];
		this.columns = new IColumn<?>[numColumns];
		this.columnNames = new ArrayList<>(numColumns);
		this.columnIndexes = new HashMap<>();
		int countIndex = -1;
		for (int i = 0; i < numColumns; i++) {
			final int p = keptColumns[i];
			measures[i] = parent.measures[p];
			aggregations[i] = parent.aggregations[p];
			columns[i] = parent.columns[p];
			columnNames.add(parent.columnNames.get(p));
			columnIndexes.put(parent.columnNames.get(p), i);
			if (p == parent.countColumnIndex) {
				countIndex = i;
			}
		}
		this.countColumnIndex = countIndex;
	}

	/**
	 * Builds a store with the default chunk size.
	 *
	 * @param measures the measures
	 * @param isTransient whether the store is transient
	 */
	public AggregateStore(Collection<? extends IAggregatedMeasure<?, ?>> measures, boolean isTransient) {
		// -1 and -1.0 are passed through unchanged as the vector settings.
		this(new ArrayList<>(measures), DEFAULT_CHUNK_SIZE, isTransient, -1, -1.0);
	}

	/**
	 * Builds a store with the default chunk size.
	 *
	 * @param measures the measures
	 * @param isTransient whether the store is transient
	 */
	public AggregateStore(IAggregatedMeasure<?, ?>[] measures, boolean isTransient) {
		this(Arrays.asList(measures), DEFAULT_CHUNK_SIZE, isTransient, -1, -1.0);
	}

	/**
	 * Builds a store.
	 *
	 * @param measures the measures
	 * @param chunkSize the number of rows of a chunk
	 * @param isTransient whether the store is transient
	 */
	public AggregateStore(List<? extends IAggregatedMeasure<?, ?>> measures, int chunkSize, boolean isTransient) {
		this(measures, chunkSize, isTransient, -1, -1.0);
	}

	/**
	 * Builds a store with the default chunk size and vector settings.
	 *
	 * @param measures the measures
	 * @param isTransient whether the store is transient
	 * @param vectorBlockSize the size of the blocks of the vector measures
	 * @param vectorsCompactLimit the ratio of free space under which vector blocks are compacted
	 */
	public AggregateStore(Collection<? extends IAggregatedMeasure<?, ?>> measures, boolean isTransient, int vectorBlockSize,
			double vectorsCompactLimit) {
		this(new ArrayList<>(measures), DEFAULT_CHUNK_SIZE, isTransient, vectorBlockSize, vectorsCompactLimit);
	}

	/**
	 * Builds a store with the default chunk size and vector settings.
	 *
	 * @param measures the measures
	 * @param isTransient whether the store is transient
	 * @param vectorBlockSize the size of the blocks of the vector measures
	 * @param vectorsCompactLimit the ratio of free space under which vector blocks are compacted
	 */
	public AggregateStore(IAggregatedMeasure<?, ?>[] measures, boolean isTransient, int vectorBlockSize,
			double vectorsCompactLimit) {
		this(Arrays.asList(measures), DEFAULT_CHUNK_SIZE, isTransient, vectorBlockSize, vectorsCompactLimit);
	}

	/** @return the measures of the columns (null for a count column no measure holds) */
	protected List<IAggregatedMeasure<?, ?>> measureList() {
		// Skipping the null entry lets a store built from this list append its own count column
		// again.
		final List<IAggregatedMeasure<?, ?>> list = new ArrayList<>(measures.length);
		for (IAggregatedMeasure<?, ?> measure : measures) {
			if (null != measure) {
				list.add(measure);
			}
		}
		return list;
	}

	// ---- Table -----------------------------------------------------------------

	@Override
	public void write(int row, int column, Object value) {
		columns[column].write(row, value);
	}

	@Override
	public void writeBoolean(int row, int column, boolean value) {
		columns[column].writeBoolean(row, value);
	}

	@Override
	public void writeInt(int row, int column, int value) {
		columns[column].writeInt(row, value);
	}

	@Override
	public void writeLong(int row, int column, long value) {
		columns[column].writeLong(row, value);
	}

	@Override
	public void writeDouble(int row, int column, double value) {
		columns[column].writeDouble(row, value);
	}

	@Override
	public void writeFloat(int row, int column, float value) {
		columns[column].writeFloat(row, value);
	}

	// ---- Columns ---------------------------------------------------------------

	@Override
	public IColumn<?> getColumn(int index) {
		return columns[index];
	}

	@Override
	public int getColumnIndex(String columnName) {
		final Integer index = columnIndexes.get(columnName);
		// Unknown names give -1, which callers test as "absent".
		return null == index ? -1 : index;
	}

	@Override
	public List<String> getColumnNames() {
		return Collections.unmodifiableList(columnNames);
	}

	@Override
	public String getColumnName(int index) {
		return columnNames.get(index);
	}

	@Override
	public int getColumnDataType(int index) {
		return aggregations[index].getAggregatedDataType();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnInputFieldName(int index) {
		return null != measures[index] ? measures[index].getFieldName() : aggregations[index].getFieldName();
	}

	@Override
	public int getMeasureColumnIndex(String measure) {
		return getColumnIndex(measure);
	}

	@Override
	public int getCountColumnIndex() {
		return countColumnIndex;
	}

	@Override
	public long count(int index) {
		// With no count column, or past the capacity, a row reads as empty (0).
		if (countColumnIndex < 0 || index >= columns[countColumnIndex].getCapacity()) {
			return 0L;
		}
		return columns[countColumnIndex].readLong(index);
	}

	@Override
	public int getChunkSize() {
		return chunkSize;
	}

	/** @return the binary logarithm of the number of rows of a chunk */
	public int getChunkOrder() {
		// Ceiling of log2. For example, 1024 and 1000 both give 10, and 1 gives 0. A size of 0 or
		// less also gives 0.
		return 32 - Integer.numberOfLeadingZeros(Math.max(1, chunkSize) - 1);
	}

	@Override
	public int capacity() {
		int capacity = Integer.MAX_VALUE;
		for (IColumn<?> column : columns) {
			capacity = Math.min(capacity, column.getCapacity());
		}
		// With no columns, 0 is returned instead of Integer.MAX_VALUE.
		return columns.length == 0 ? 0 : capacity;
	}

	@Override
	public int ensureCapacity(int minCapacity) {
		for (IColumn<?> column : columns) {
			column.ensureCapacity(minCapacity);
		}
		// Returns the smallest column capacity after growing, not minCapacity.
		return capacity();
	}

	@Override
	public Set<String> getAvailableMeasures() {
		// Column order is kept; duplicate names appear once.
		return Collections.unmodifiableSet(new LinkedHashSet<>(columnNames));
	}

	// ---- Derived stores --------------------------------------------------------

	@Override
	public IAggregateStore spawn(boolean compatibleVersion) {
		return spawn(chunkSize, compatibleVersion);
	}

	@Override
	public IAggregateStore spawn(int initialCapacity, boolean compatibleVersion) {
		// The spawned store is empty, with the same measures and settings, sized to
		// initialCapacity.
		final AggregateStore spawned = new AggregateStore(measureList(), chunkSize, isTransient, vectorBlockSize, vectorsCompactLimit);
		spawned.ensureCapacity(initialCapacity);
		return spawned;
	}

	@Override
	public IAggregateStore filter(Collection<? extends IMeasureMember> measures) {
		final String[] names = new String[measures.size()];
		int i = 0;
		for (IMeasureMember measure : measures) {
			names[i++] = measure.getName();
		}
		return filter(names);
	}

	@Override
	public IAggregateStore filter(String... measureNames) {
		// The count column is always kept.
		final Set<Integer> kept = new LinkedHashSet<>();
		for (String name : measureNames) {
			final int index = getColumnIndex(name);
			// An unknown name throws before any view is built.
			if (index < 0) {
				throw new IllegalArgumentException("The aggregate store holds no measure " + name + ". It holds " + columnNames);
			}
			// Requested order is kept and duplicates are dropped. For example, filter("b", "a") on
			// [a, b, count] keeps columns [1, 0, 2].
			kept.add(index);
		}
		// Added last, unless it was already requested, in which case the set ignores it.
		kept.add(countColumnIndex);
		final int[] keptColumns = new int[kept.size()];
		int i = 0;
		for (Integer index : kept) {
			keptColumns[i++] = index;
		}
		return new AggregateStore(this, keptColumns);
	}

	// ---- Bindings --------------------------------------------------------------

	@Override
	public IAggregationBinding bindSource(IArrayReader source, int column) {
		return aggregations[column].bindSource(source, columns[column]);
	}

	@Override
	public IAggregationBinding bindAggregates(IArrayReader source, int column) {
		return aggregations[column].bindAggregates(source, columns[column]);
	}

	@Override
	public IAggregateStoreBinding bindSource(IColumnarTable table) {
		final IAggregationBinding[] bindings = new IAggregationBinding[columns.length];
		for (int i = 0; i < columns.length; i++) {
			if (i == countColumnIndex) {
				// The count column is bound with no source, since counting reads no field.
				bindings[i] = bindSource(null, i);
				continue;
			}
			final String input = getColumnInputFieldName(i);
			final int sourceColumn = table.getColumnIndex(input);
			if (sourceColumn < 0) {
				throw new IllegalArgumentException("The contributions hold no field " + input + " for the measure " + columnNames.get(i));
			}
			bindings[i] = bindSource(table.getColumn(sourceColumn), i);
		}
		return AggregateStoreBindingCompiler.getBinding(this, bindings);
	}

	@Override
	public IAggregateStoreBinding bindAggregates(IAggregateStore store) throws IllegalArgumentException {
		final IAggregationBinding[] bindings = new IAggregationBinding[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// Every column must exist in the source store, count included. The first missing one
			// throws.
			final int sourceColumn = store.getColumnIndex(columnNames.get(i));
			if (sourceColumn < 0) {
				throw new IllegalArgumentException("The source store holds no measure " + columnNames.get(i) + ". It holds "
						+ store.getColumnNames());
			}
			bindings[i] = bindAggregates(store.getColumn(sourceColumn), i);
		}
		return AggregateStoreBindingCompiler.getBinding(this, bindings);
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(IAggregateStore store) {
		final List<IAggregationBinding> bindings = new ArrayList<>(columns.length);
		// Columns missing from the source are skipped, so the binding may cover fewer columns than
		// the store has.
		for (int i = 0; i < columns.length; i++) {
			final int sourceColumn = store.getColumnIndex(columnNames.get(i));
			if (sourceColumn >= 0) {
				bindings.add(bindAggregates(store.getColumn(sourceColumn), i));
			}
		}
		return AggregateStoreBindingCompiler.getBinding(this, bindings.toArray(new IAggregationBinding[0]));
	}

	@Override
	public IAggregateStore combineWith(IAggregateStore[] stores, int[][] joints, Collection<IAggregatedMeasure<?, ?>> measures,
			int combinedCapacity, boolean compactResult) {
		// This store's rows keep their ids; the rows of each other store go where its joint says.
		final AggregateStore combined = new AggregateStore(new ArrayList<>(measures), chunkSize, isTransient, vectorBlockSize, vectorsCompactLimit);
		// At least this store's capacity, so its rows can be copied to the same ids.
		combined.ensureCapacity(Math.max(combinedCapacity, capacity()));
		final int ownRows = capacity();
		final IAggregateStoreBinding own = combined.partialBindAggregates(this);
		for (int row = 0; row < ownRows; row++) {
			// Rows with a count of 0 hold nothing and are not copied.
			if (count(row) > 0) {
				own.copy(row, row);
			}
		}
		for (int s = 0; s < stores.length; s++) {
			final IAggregateStore other = stores[s];
			final int[] joint = joints[s];
			final IAggregateStoreBinding binding = combined.partialBindAggregates(other);
			// Only rows present both in the joint and in the other store are read.
			final int rows = Math.min(joint.length, other.capacity());
			for (int row = 0; row < rows; row++) {
				final int target = joint[row];
				// A negative target drops the row.
				if (target < 0 || other.count(row) <= 0) {
					continue;
				}
				// An empty target is always copied into. Onto a filled target, compactResult
				// aggregates the row; otherwise the later store's row overwrites it.
				if (compactResult || combined.count(target) == 0) {
					// Values several results hold at the same row are aggregated.
					if (combined.count(target) == 0) {
						binding.copy(row, target);
					} else {
						binding.aggregate(row, target);
					}
				} else {
					binding.copy(row, target);
				}
			}
		}
		return combined;
	}

	// ---- Row management ---------------------------------------------------------

	/**
	 * Frees a row: its aggregates are gone and the row may be reused.
	 *
	 * @param row the row
	 */
	public synchronized void freeRow(int row) {
		// Zeroing the count makes the row read as empty. Past the count column capacity, the row
		// is still recorded as freed.
		if (countColumnIndex >= 0 && row < columns[countColumnIndex].getCapacity()) {
			columns[countColumnIndex].writeLong(row, 0L);
		}
		// Freeing a row twice lists it twice.
		freedRows.add(row);
	}

	/** @return the number of freed rows in each chunk */
	public synchronized int[] getNumFreedRows() {
		// Ceiling division. For example, a capacity of 2500 with chunks of 1024 gives 3 chunks.
		final int numChunks = (capacity() + chunkSize - 1) / Math.max(1, chunkSize);
		final int[] freed = new int[numChunks];
		for (int i = 0; i < freedRows.size(); i++) {
			final int chunk = freedRows.getQuick(i) / chunkSize;
			// Freed rows past the capacity are not counted.
			if (chunk < numChunks) {
				freed[chunk]++;
			}
		}
		return freed;
	}

	/** @return the number of chunks by ratio of freed rows (10 buckets of 10%) */
	public int[] getVectorsUsageHistogram() {
		final int[] histogram = new int[HISTOGRAM_BUCKETS];
		for (int freed : getNumFreedRows()) {
			// The multiply is done as a long so it cannot overflow. The clamp puts a fully freed
			// chunk (ratio 1.0) in the last bucket. For example, 512 freed of 1024 goes to bucket
			// 5.
			final int bucket = Math.min(HISTOGRAM_BUCKETS - 1, (int) ((long) freed * HISTOGRAM_BUCKETS / Math.max(1, chunkSize)));
			histogram[bucket]++;
		}
		return histogram;
	}

	/**
	 * Forgets the freed rows at or above a size.
	 *
	 * @param size the number of rows in use
	 * @param destroyOnly whether only the rows above the size are concerned
	 */
	public synchronized void compress(int size, boolean destroyOnly) {
		final TIntArrayList kept = new TIntArrayList(freedRows.size());
		for (int i = 0; i < freedRows.size(); i++) {
			final int row = freedRows.getQuick(i);
			// Only rows below size stay freed, in their former order.
			if (row < size) {
				kept.add(row);
			}
		}
		freedRows.resetQuick();
		freedRows.addAll(kept);
	}

	/**
	 * @param size the number of rows in use
	 * @return the statistics of the chunks of the store
	 */
	public ChunkSetStatistics computeStatistics(int size) {
		final long capacity = capacity();
		// Counts the chunks of all columns. For example, a capacity of 2048, chunks of 1024 and 3
		// columns give 6 chunks.
		final long chunkCount = columns.length * ((capacity + chunkSize - 1) / Math.max(1, chunkSize));
		// Assumes 8 bytes per cell. For example, 2048 rows × 3 columns × 8 gives 49152 bytes.
		final long footprint = capacity * columns.length * Long.BYTES;
		return new ChunkSetStatistics(size, capacity, chunkCount, footprint);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [columns=" + columnNames + ", capacity=" + capacity() + "]";
	}
}
