package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.impl.CopyFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IChunkFactory;
import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.column.impl.SparseChunkedColumn;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStoreBindingCompiler;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.ARecordFieldHandler;
import com.selsaren.store.record.impl.ARecordReader;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.record.impl.Records;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.agg.impl.APointAggregator;
import com.syvirel.biz.pivot.agg.impl.BatchRowBasedPointAggregator;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IDirectCellSetWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cellset.IValueProcedure;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;
import com.syvirel.biz.pivot.cellset.IWritableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.PointLocationList;
import com.syvirel.biz.pivot.impl.PointLocationListReader;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link IWritableAggregatesRetrievalResult} based on a point
 * list and an aggregate store.
 */
public class PointListRetrievalResult implements IWritableAggregatesRetrievalResult {
	/** Default chunk size of the columns */
	public static final int DEFAULT_CHUNK_SIZE = 64;

	/** The actual aggregates. */
	protected final IAggregateStore aggregates;
	/** Measure name to measure lookup index */
	protected final Map<String, IAggregatedMeasure<?, ?>> aggregateMeasures;
	/** The number of aggregates columns */
	protected final int numAggregateColumns;
	// Additional values
	/**
	 * The values that don't have an underlying aggregation mechanism. Usually
	 * are materializable columns
	 */
	protected IWritableDictionary<String> additionalMeasureNames;
	/** Description of the measures for which this object stores results. */
	protected List<IMeasureMember> additionalMeasures;
	/** The additional columns themselves */
	protected List<IColumn<?>> additionalColumns;

	// Points
	/** The queried scope */
	protected final IScopeLocation scope;
	/** The list of sorted points that give its meaning to this store. */
	protected final IPointLocationList points;

	/**
	 * Creates a result from an existing point dictionary and aggregate store.
	 */
	public PointListRetrievalResult(
			IScopeLocation s,
			Collection<IAggregatedMeasure<?, ?>> measures,
			IFixedLengthIntegerArrayDictionary points,
			IAggregateStore aggregates) {
		this(s, new PointLocationList(s, points), aggregates, MeasuresUtil.indexMeasuresByName(measures), null, null, null);
	}

	/**
	 * @param s
	 *            the scope to retrieve
	 * @param measures
	 *            the retrieved aggregated measures
	 */
	public PointListRetrievalResult(IScopeLocation s, IAggregatedMeasure<?, ?>[] measures) {
		// A null or empty measure array uses the shared empty store and an immutable empty map.
		int numMeasures = measures != null ? measures.length : 0;
		if (numMeasures == 0) {
			this.aggregates = EmptyAggregateStore.INSTANCE;
			this.aggregateMeasures = Collections.emptyMap();
		} else {
			this.aggregates = new AggregateStore(measures, true);
			aggregateMeasures = new HashMap<>(numMeasures);
			for (int m = 0; m < numMeasures; ++m) {
				aggregateMeasures.put(measures[m].getName(), measures[m]);
			}
		}
		numAggregateColumns = aggregates.getColumnCount();
		this.scope = s;
		// Point location list creation
		ILocation scopeLocation = s.getCleansedLocation();
		// A range scope can hold many points, so a dictionary-backed list is used, keyed by arrays
		// as long as the scope's wildcard count. Otherwise the scope is a single point.
		if (scopeLocation.isRange()) {
			this.points = new PointLocationList(s, new IntegerArrayDictionaryWithHash(s.getWildcards().length));
		} else {
			this.points = new SinglePointLocationList(s);
		}
	}

	/**
	 * @param s
	 *            the scope to retrieve
	 * @param measures
	 *            the retrieved aggregated measures
	 */
	public PointListRetrievalResult(IScopeLocation s, Collection<? extends IMeasureMember> measures) {
		this(s, MeasuresUtil.getAggregatedMeasuresAsArray(measures));

		// Add all other measures
		for (IMeasureMember aMeasure : measures) {
			// Each non-aggregated measure becomes an empty additional column, in the collection's
			// order. A repeated name throws.
			if (!(aMeasure instanceof IAggregatedMeasure<?, ?>)) {
				// Instantiate the column
				IColumn<?> targetColumn = createResultColumn(aMeasure);

				addAdditionalMeasure(aMeasure, targetColumn);
			}
		}
	}

	/**
	 * @param s
	 *            the scope to retrieve
	 * @param points
	 *            the point list
	 * @param aggregates
	 *            the aggregate store
	 * @param aggregateMeasures
	 *            the retrieved primitive measures
	 * @param additionalMeasureNames
	 *            a writable dictionary of the names of the <i>additional</i> (i.e non primitive) measures in the store
	 * @param additionalMeasures
	 *            a list of the {@link IMeasureMember} corresponding to the <i>additional</i> measures present in the store.
	 * @param additionalColumns
	 * 		 a list of the {@link IColumn}s for the <i>additional</i> measures present in the store.
	 */
	public PointListRetrievalResult(
			IScopeLocation s,
			IPointLocationList points,
			IAggregateStore aggregates,
			Map<String, IAggregatedMeasure<?, ?>> aggregateMeasures,
			IWritableDictionary<String> additionalMeasureNames,
			List<? extends IMeasureMember> additionalMeasures,
			List<IColumn<?>> additionalColumns) {
		// All arguments are stored by reference; nothing is copied.
		this.aggregates = aggregates;
		this.numAggregateColumns = aggregates.getColumnCount();
		this.aggregateMeasures = aggregateMeasures;

		this.additionalMeasureNames = additionalMeasureNames;
		this.additionalMeasures = (List<IMeasureMember>) additionalMeasures;
		this.additionalColumns = additionalColumns;

		this.scope = s;
		this.points = points;
	}

	/**
	 * @param s
	 *            the scope to retrieve
	 * @param points
	 *            the point list
	 * @param aggregates
	 *            the aggregate store
	 * @param aggregateMeasures
	 *            the retrieved primitive measures
	 * @param additionalMeasureNames
	 *            a writable dictionary of the names of the <i>additional</i> (i.e non primitive) measures in the store
	 * @param additionalMeasures
	 *            a list of the {@link IMeasureMember} corresponding to the <i>additional</i> measures present in the store.
	 * @param additionalColumns
	 * 		 a list of the {@link IColumn}s for the <i>additional</i> measures present in the store.
	 */
	public PointListRetrievalResult(
			IScopeLocation s,
			IPointLocationList points,
			IAggregateStore aggregates,
			Collection<? extends IAggregatedMeasure<?, ?>> aggregateMeasures,
			IWritableDictionary<String> additionalMeasureNames,
			List<? extends IMeasureMember> additionalMeasures,
			List<IColumn<?>> additionalColumns) {
		this(s, points, aggregates, MeasuresUtil.indexMeasuresByName(aggregateMeasures),
				additionalMeasureNames, additionalMeasures, additionalColumns);
	}

	/**
	 * Creates a retrieval result as a copy retrieval result.
	 * All the aggregations (if any) will be copied into a new result as if copied one by one.
	 *
	 * @param source the source result to copy. Must not be <code>null</code>
	 */
	public PointListRetrievalResult(IIterableAggregatesRetrievalResult source) {
		// Only source measures that the hierarchical mapping lists as aggregated are carried over.
		// The source's additional measures are not copied.
		this(source.getScope(), extractAggregateMeasures(source));

		// A source with no aggregated measure leaves this result on the shared empty store, and
		// nothing is copied.
		final int numMeasures = aggregateMeasures.size();
		if (numMeasures == 0) {
			return;
		}
		IAggregationBinding[] bindings = new IAggregationBinding[numMeasures];
		final int[] srcMeasureIds = new int[numMeasures];

		int i = 0;
		boolean foundCountColumn = false;
		for (IAggregatedMeasure<?, ?> measure : aggregateMeasures.values()) {
			int srcMeasureId = source.getMeasureId(measure.getName());
			int targetMeasureId = getMeasureId(measure.getName());
			IArrayReader srcColumn = source.getColumn(srcMeasureId);
			bindings[i] = aggregates.bindAggregates(srcColumn, targetMeasureId);
			srcMeasureIds[i] = srcMeasureId;

			if (targetMeasureId == aggregates.getCountColumnIndex()) {
				foundCountColumn = true;
			}
			i++;
		}

		if (!foundCountColumn) {
			// When no copied measure is the count column, a binding for that column is appended so
			// the compiled store binding covers it as well. With 2 measures this gives 3 bindings.
			bindings = Arrays.copyOf(bindings, numMeasures + 1);
			bindings[numMeasures] = aggregates.bindSource(null, aggregates.getCountColumnIndex());
		}

		final IAggregateStoreBinding storeBinding = AggregateStoreBindingCompiler.getBinding(aggregates, bindings);

		source.forEachPoint(srcMeasureIds, new IPointProcedure() {

			// Points buffering
			int[] buffer = points.createMappingBuffer();

			@Override
			public boolean execute(
					IPointLocationReader pointReader,
					int rowId) {

				// Map location
				long posWithFlags = points.mapLocationInScope(pointReader, buffer);
				// When this flag bit is clear, the next mapping gets a fresh copy of the buffer
				// instead of reusing the current array.
				if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER)) {
					buffer = buffer.clone();
				}

				int targetRow = Bits.unpack2(posWithFlags);
				// Rows can arrive in any order, so the store is grown to the target row plus one
				// before the copy writes into it.
				aggregates.ensureCapacity(targetRow + 1);

				// Copy to target point
				storeBinding.copy(rowId, targetRow);
				return true;
			}
		});
	}

	/**
	 * Extract the iterable present in a retrieval result
	 * @param result Result to read
	 * @return Collection of aggregated measures
	 */
	protected static Collection<? extends IAggregatedMeasure<?, ?>> extractAggregateMeasures(IIterableAggregatesRetrievalResult result) {
		IHierarchicalMapping mapping = result.getHierarchicalMapping();
		Set<String> resultMeasures = result.getMeasures();

		List<IAggregatedMeasure<?, ?>> resultAggMeasures = new ArrayList<>(resultMeasures.size());
		// The order follows the mapping's measure list, not the source's set. Names that are not
		// aggregated measures of the mapping are dropped.
		for (IAggregatedMeasure<?, ?> aggMeasure : mapping.getAggregatedMeasureMembers()) {
			if (resultMeasures.contains(aggMeasure.getName())) {
				resultAggMeasures.add(aggMeasure);
			}
		}
		return resultAggMeasures;
	}

	/**
	 * Getter
	 * @return the aggregates stored in this instance.
	 */
	public IAggregateStore getAggregates() {
		return aggregates;
	}

	/**
	 * @return the retrieval scope
	 */
	@Override
	public IScopeLocation getScope() {
		return scope;
	}

	public ILocation getCleansedScope() {
		return points.getScope().getCleansedLocation();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return points.getHierarchicalMapping();
	}

	/**
	 * @return the points list
	 * @see IPointLocationList
	 */
	public IPointLocationList getPointsList() {
		return points;
	}

	/**
	 * Adds an additional <i>values-only</i> measure (e.g post processed measure) to the result.
	 * @param m the measure description
	 * @param column a column containing its values
	 */
	public synchronized void addAdditionalMeasure(final IMeasureMember m, IColumn<?> column) {
		// The three additional structures are created together on first use and stay
		// index-aligned. Position k in the dictionary, in the member list and in the column list
		// all describe the same measure.
		if (additionalMeasureNames == null) {
			additionalMeasureNames = new ChristmasDictionary<>(true);
			additionalMeasures = new ArrayList<>();
			additionalColumns = new ArrayList<>();
		}

		// The dictionary is also locked because results built by expandScope share this dictionary
		// and these lists with this result, and do not share this object's lock.
		synchronized (additionalMeasureNames) {
			final int numAdditionalMeasures = additionalMeasureNames.size();
			// map returns the existing position for a known name and size() for a new one. With 2
			// names stored, a new name maps to 2, while a repeated name maps to 0 or 1 and the
			// call throws below.
			final int additionalMeasureId = additionalMeasureNames.map(m.getName());
			// Assert the measure is new
			if (additionalMeasureId != numAdditionalMeasures) {
				throw new QuartetRuntimeException("Cannot add an already existing additional measure: " + m + " for scope " + getScope());
			}
			additionalMeasures.add(m);
			additionalColumns.add(column);
		}
	}

	/**
	 * Creates a result column for a measure
	 * @param measure the measure to write
	 * @return an empty column to store the measure values
	 */
	protected IColumn<?> createResultColumn(IMeasureMember measure) {
		return createResultColumn(measure.getDataType());
	}

	/**
	 * Creates a result column to the given data type
	 * @param dataType the data type to store
	 * @return an empty the column to store data
	 */
	protected IColumn<?> createResultColumn(int dataType) {
		return new SparseChunkedColumn(dataType, DEFAULT_CHUNK_SIZE, true, null);
	}

	/**
	 * Creates a result column related to the given chunk factory
	 * @param chunkFactory the column chunk factory
	 * @return the result column with the same chunk factory
	 */
	protected IColumn<?> createResultColumn(IChunkFactory chunkFactory) {
		return new SparseChunkedColumn(chunkFactory, DEFAULT_CHUNK_SIZE, true, null);
	}

	/**
	 * Tests if the underlying point arrays are the same as the point of the given query
	 * @param result the retrieval result to test
	 * @return <code>true</code> if the given retrieval result has the same point store than this retrieval result
	 */
	protected boolean containsSamePoints(IIterableAggregatesRetrievalResult result) {
		if (!(result instanceof PointListRetrievalResult)) {
			return false;
		}
		PointListRetrievalResult pResult = (PointListRetrievalResult) result;
		// Identical scopes skip the equals call.
		if (this.scope != pResult.scope && !this.scope.equals(pResult.scope)) {
			return false;
		}
		// Identity, not equality, of the point lists decides.
		return this.points == pResult.points;
	}

	/**
	 * Creates a copy of the given aggregate store
	 * @param sourceStore the aggregate store to clone. Must not be <code>null</code>
	 * @return the cloned aggregate store
	 */
	protected IAggregateStore cloneAggregates(IAggregateStore sourceStore) {
		// Only rows with a positive count are copied. The other rows stay as spawned in the new
		// store, which has the same capacity as the source.
		int sourceCapacity = sourceStore.capacity();

		// Spawn the object
		IAggregateStore newStore = sourceStore.spawn(sourceStore.getChunkSize(), true);
		newStore.ensureCapacity(sourceCapacity);

		// Bind the stores
		IAggregateStoreBinding binding = newStore.bindAggregates(sourceStore);
		for (int r = 0; r < sourceCapacity; ++r) {
			// Don't copy zero lines
			if (sourceStore.count(r) > 0) {
				binding.copy(r, r);
			}
		}

		return newStore;
	}

	// -------------------------------------------------------
	// Random access

	@Override
	public Set<String> getMeasures() {
		Set<String> measures = new HashSet<>(aggregateMeasures.keySet());

		// Add additional measures
		if (additionalMeasureNames != null) {
			final int numAdditional = additionalMeasureNames.size();
			for (int i = 0; i < numAdditional; ++i) {
				measures.add(additionalMeasureNames.read(i));
			}
		}

		return measures;
	}

	@Override
	public boolean isEmpty() {
		// Test aggregates
		if (aggregates.capacity() > 0) {
			return false;
		}

		// Test additional values
		if (additionalMeasureNames != null) {
			final int numAdditional = additionalMeasureNames.size();
			for (int i = 0; i < numAdditional; ++i) {
				if (additionalColumns.get(i).getCapacity() > 0) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void transferValues(int rowId, int[] measureIds, Object[] measureValues) {
		// A null id array counts as empty and is rejected. measureValues must have exactly one
		// slot per id.
		final int numMeasures = measureIds != null ? measureIds.length : 0;
		if (numMeasures == 0) {
			throw new IllegalArgumentException("No underlying measures");
		} else if (measureValues == null || measureValues.length != numMeasures) {
			throw new IllegalArgumentException(
					"Wrong buffer size: Expected " + numMeasures + " but was " + (measureValues != null ? measureValues.length : 0));
		}

		for (int i = 0; i < numMeasures; ++i) {
			measureValues[i] = read(rowId, measureIds[i]);
		}
	}
	/**
	 * @param rowId the row to transfer
	 * @param measureIds measures ids. Must not be <code>null</code>
	 * @param columns the columns corresponding to the measure ids. Must not be <code>null</code>
	 * @param handlers the record field readers to reuse. Must not be <code>null</code>
	 * @param record the record to transfer
	 */
	protected void transferValues(int rowId, int[] measureIds, IColumn<?>[] columns, ARecordFieldHandler[] handlers, Record record) {
		int numAggregatedMeasures = numAggregateColumns;
		IAggregateStore aggregates = this.aggregates;

		for (int i = 0, len = columns.length; i < len; ++i) {
			IColumn<?> column = columns[i];

			// Aggregated rows with no contribution, and rows beyond a store or column, get the
			// handler's default value. columns[i] must be the column of measureIds[i].
			if (measureIds[i] < numAggregatedMeasures) {
				// Components aggregates or measures
				if (rowId < aggregates.capacity() && aggregates.count(rowId) > 0) {
					handlers[i].transferFrom(column, rowId, record);
				} else {
					handlers[i].writeDefault(record);
				}
			} else {
				// Additional values
				if (rowId < column.getCapacity() && ! column.isNull(rowId)) {
					handlers[i].transferFrom(column, rowId, record);
				} else {
					handlers[i].writeDefault(record);
				}
			}
		}
	}

	public IInternalAggregatesRetrievalResult restrictToAdditionalMeasure(
			IPostProcessedMeasure<?> measure) throws IllegalArgumentException {
		String measureName = measure.getName();
		int id = getMeasureId(measureName);
		if(id < 0) {
			throw new IllegalArgumentException("Unknown measure " + measureName);
		} else if(id < numAggregateColumns) {
			//It is a primitive measure
			throw new IllegalArgumentException("Measure " + measureName + " is a primitive measure");
		}
		// No primitive name is passed, so the result uses the empty store and keeps only this
		// measure.
		return (IInternalAggregatesRetrievalResult) restrictToMeasures(Collections.singleton(measureName), new String[0]);
	}

	@Override
	public IInternalAggregatesRetrievalResult restrictToMeasures(
			Collection<? extends IMeasureMember> selectedMeasures) {
		final int numAggColumns = numAggregateColumns;

		Set<String> primitiveMeasureNames = new HashSet<>();
		Set<String> additionalMeasureNames = new HashSet<>();

		for (IMeasureMember measure : selectedMeasures) {
			String measureName = measure.getName();
			int id = getMeasureId(measureName);
			if(id < 0) {
				// Unknown names are skipped without error.
				continue;
			} else if(id < numAggColumns) {
				primitiveMeasureNames.add(measureName);
			} else {
				additionalMeasureNames.add(measureName);
			}
		}
		return restrictToMeasures(additionalMeasureNames, primitiveMeasureNames.toArray(new String[primitiveMeasureNames.size()]));
	}

	@Override
	public IInternalAggregatesRetrievalResult restrictToMeasures(
			String... selectedMeasures) {
		final int numAggColumns = numAggregateColumns;

		Set<String> primitiveMeasureNames = new HashSet<>();
		Set<String> additionalMeasureNames = new HashSet<>();

		for (int m = 0, numMeasures = selectedMeasures.length; m < numMeasures; ++m) {
			String measureName = selectedMeasures[m];
			int id = getMeasureId(measureName);
			if(id < 0) {
				continue;
			} else if(id < numAggColumns) {
				primitiveMeasureNames.add(measureName);
			} else {
				additionalMeasureNames.add(measureName);
			}
		}

		// Delegate the filtering
		return restrictToMeasures(additionalMeasureNames, primitiveMeasureNames.toArray(new String[primitiveMeasureNames.size()]));
	}

	/**
	 * Filters the result and keeps the given measures.
	 * @param additionalMeasures
	 * 		the additional measures to keep
	 * @param primitiveMeasures
	 * 		the primitive measures to keep
	 * @return the filtered result
	 */
	protected IInternalAggregatesRetrievalResult restrictToMeasures(Set<String> additionalMeasures, String... primitiveMeasures) {
		// Filter the aggregates
		int numPrimitiveMeasures = primitiveMeasures != null ? primitiveMeasures.length : 0;
		IAggregateStore aggregates;
		Map<String, IAggregatedMeasure<?, ?>> availableAggregateMeasures;

		if (numPrimitiveMeasures == 0) {
			aggregates = EmptyAggregateStore.INSTANCE;
			availableAggregateMeasures = Collections.emptyMap();
		} else {
			// Filter the store and adjust the measure lookup index
			aggregates = this.aggregates.filter(primitiveMeasures);
			availableAggregateMeasures = new HashMap<>(numPrimitiveMeasures);

			// Only measures that the filtered store reports as available are kept in the index.
			Set<String> filteredMeasureNames = aggregates.getAvailableMeasures();
			for (IAggregatedMeasure<?, ?> measure : aggregateMeasures.values()) {
				if (filteredMeasureNames.contains(measure.getName())) {
					availableAggregateMeasures.put(measure.getName(), measure);
				}
			}
		}

		// Filter the additional values
		IWritableDictionary<String> additionalMeasureNames = null;
		List<IMeasureMember> additionalMeasureMembers = null;
		List<IColumn<?>> additionalColumns = null;

		if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
			additionalMeasureNames = new ChristmasDictionary<>(true);
			additionalMeasureMembers = new ArrayList<>();
			additionalColumns = new ArrayList<>();

			for (String measure : additionalMeasures) {
				// Names must exist in this result; the public overloads only pass names that
				// getMeasureId found.
				int sourceId = this.additionalMeasureNames.getPosition(measure);
				int targetId = additionalMeasureNames.map(measure);
				// Each name must take the next position. The input is a set, so no name repeats.
				if (targetId != additionalMeasureNames.size() -1) {
					throw new IllegalStateException();
				}
				additionalMeasureMembers.add(this.additionalMeasures.get(sourceId));
				// Columns are shared with this result, not copied.
				additionalColumns.add(this.additionalColumns.get(sourceId));
			}
		}

		return restrictToMeasures(aggregates, availableAggregateMeasures, additionalMeasureNames, additionalMeasureMembers, additionalColumns);
	}

	/**
	 * Filters the result and keeps the given measures.
	 * @param filteredAggregates the filtered store of primitive values
	 * @param availableAggregateMeasures the primitive measures present in the filtered store
	 * @param additionalMeasureNames the dictionary containing the additional name of the additional columns in the filtered retrieval result
	 * @param additionalMeasureMembers the additional measures members
	 * @param additionalColumns the additional columns in the filtered retrieval result
	 * @return the filtered result
	 */
	protected IInternalAggregatesRetrievalResult restrictToMeasures(
			IAggregateStore filteredAggregates,
			Map<String, IAggregatedMeasure<?, ?>> availableAggregateMeasures,
			IWritableDictionary<String> additionalMeasureNames,
			List<IMeasureMember> additionalMeasureMembers,
			List<IColumn<?>> additionalColumns) {
		// Build the new result
		return new PointListRetrievalResult(scope, points, filteredAggregates, availableAggregateMeasures,
				additionalMeasureNames, additionalMeasureMembers, additionalColumns);
	}

	@Override
	public int getMeasureId(String measure) {
		// Try the aggregates first
		int primId = aggregates.getMeasureColumnIndex(measure);
		if (primId >= 0) {
			return primId;
		}

		// Try the additional values
		if (additionalMeasureNames != null) {
			int additionalId = additionalMeasureNames.getPosition(measure);
			if (additionalId >= 0) {
				// Measure ids form one space. Ids below numAggregateColumns are columns of the
				// aggregate store, and additional measure k gets id numAggregateColumns + k. With
				// 3 store columns, the second additional measure (k = 1) has id 4. Every reader in
				// this class splits ids at numAggregateColumns this way.
				return numAggregateColumns + additionalId;
			}
		}

		// The measure is unknown
		return -1;
	}

	@Override
	public int[] getMeasureIds(String... measures) throws IllegalArgumentException {
		final int numMeasures = measures.length;
		int[] measureIds = new int[numMeasures];

		for (int i = 0; i < numMeasures; ++i) {
			String measure = measures[i];
			int mId = getMeasureId(measure);
			if (mId < 0) {
				throw new IllegalArgumentException("Unknown measure " + measure);
			}

			measureIds[i] = mId;
		}

		return measureIds;
	}

	@Override
	public IColumn<?> getColumn(int measureId) {
		// Ids at or above numAggregateColumns go to the additional columns.
		return measureId < numAggregateColumns ? aggregates.getColumn(measureId) : getAdditionalColumn(measureId);
	}

	protected IColumn<?> getAdditionalColumn(int measureId) {
		return additionalColumns.get(measureId - numAggregateColumns);
	}

	@Override
	public IInternalAggregatesRetrievalResult expandScope(IScopeLocation expandedScope) {
		// Expand point location list and create expanded result
		IPointLocationList expandedPointLocationList = points.expandScope(expandedScope);
		// The expanded result shares the aggregate store, the measure index and the additional
		// structures with this one. Only the point list is new.
		return new PointListRetrievalResult(expandedScope, expandedPointLocationList,
				aggregates, aggregateMeasures, additionalMeasureNames, additionalMeasures, additionalColumns);
	}

	/**
	 * Expands this result on the given levels.
	 */
	public IIterableAggregatesRetrievalResult expandResult(
			List<? extends IHierarchy> hierarchies,
			List<? extends ILevelInfo> levelsToExpand) {
		return ExpandedAggregatesRetrievalResult.expandResult(this, hierarchies, levelsToExpand, null);
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(
			List<? extends IHierarchy> hierarchies,
			ILocation expandScope) {
		return expandResult(hierarchies, expandScope, null);
	}

	/**
	 * Expands this result to the given scope using the given expansion procedure.
	 */
	public IIterableAggregatesRetrievalResult expandResult(
			List<? extends IHierarchy> hierarchies,
			ILocation expandScope,
			ILocationExpansionProcedure expansionProcedure) {
		return ExpandedAggregatesRetrievalResult.expandResult(this, hierarchies, expandScope, expansionProcedure);
	}

	@Override
	public int getRow(ILocation location) {
		return points.getIndex(location);
	}

	@Override
	public IPointLocationReader getPoint(int rowId) {
		return new PointLocationListReader(points, rowId);
	}

	@Override
	public Object getCoordinate(int rowId, int hierarchyIndex, int levelIndex) {
		return points.getCoordinate(rowId, hierarchyIndex, levelIndex);
	}

	public int mapLocation(ILocation location) {
		return points.mapLocation(location);
	}

	/**
	 * Creates a record format from the given measure ids.
	 * @param measureIds id of the measures to read. Must not be <code>null</code>
	 * @return a new record format
	 */
	public RecordFormat createRecordFormat(int... measureIds) {
		int numMeasures = measureIds.length;
		int[] types = new int[numMeasures];
		String[] names = new String[numMeasures];

		for (int i = 0; i < numMeasures; ++i) {
			final int measureId = measureIds[i];
			if (measureId < numAggregateColumns) {
				// Aggregate
				types[i] = aggregates.getColumnDataType(measureId);
				names[i] = aggregates.getColumnName(measureId);
			} else {
				// Additional value
				IMeasureMember additionalMeasure = additionalMeasures.get(measureId - numAggregateColumns);
				types[i] = additionalMeasure.getDataType();
				names[i] = additionalMeasure.getName();
			}
		}

		return new RecordFormat(names, types);
	}

	/**
	 * Loop over the points related to the retrieval linked to this point location list (and its current scope).
	 * @param procedure procedure to perform on each point
	 */
	@Override
	public void forEachPoint(IPointProcedure procedure) {
		points.forEachPoint(procedure);
	}

	@Override
	public void forEachPoint(int[] underlyingMeasures, IPointProcedure procedure) {
		// Check if we have to query the aggregate or only other columns
		List<IColumn<?>> additionalColumns = new ArrayList<>();
		boolean hasPrimitiveMeasure = false;
		// A null id array is treated as no measures.
		for (int numMeasures = underlyingMeasures != null ? underlyingMeasures.length : 0, i = 0; i < numMeasures; ++i) {
			int measureId = underlyingMeasures[i];
			if (measureId < numAggregateColumns) {
				// It's an aggregated column
				hasPrimitiveMeasure = true;
			} else {
				// Other additional column
				additionalColumns.add(this.additionalColumns.get(measureId - numAggregateColumns));
			}
		}

		// Initialize the iteration
		int numAdditionalColumns = additionalColumns.size();
		IAggregateStore aggregates = this.aggregates;

		// For each point, test if it's in the cell set
		PointLocationListReader pointReader = new PointLocationListReader(points);
		// A point is visited when a requested aggregated measure has a positive count there.
		// Otherwise it is visited when at least one requested additional column holds a non-null
		// value there, and only once even if several columns qualify. With no measure ids at all,
		// no point is visited. The walk stops as soon as the procedure returns false.
		for (int maxPointId = points.size(), p = 0; p < maxPointId; ++p) {
			// Position the point reader to the current row
			pointReader.setPosition(p);

			// Loop over the aggregations / additional columns
			if (! hasPrimitiveMeasure || p >= aggregates.capacity() || aggregates.count(p) <= 0) {
				// Perform the test on the additional columns
				for (int i = 0; i < numAdditionalColumns; ++i) {
					IColumn<?> column = additionalColumns.get(i);
					if (p < column.getCapacity() && ! column.isNull(p)) {
						// Execute the user procedure and interrupt if needed
						if (! procedure.execute(pointReader, p)) {
							return;
						}

						// Break because we kept the point
						break;
					}
				}
			} else if (! procedure.execute(pointReader, p)) {
				return;
			}
		}
	}

	@Override
	public void forEachPoint(int[] underlyingMeasures, IValuesProcedure procedure) {
		final int numMeasures = underlyingMeasures != null ? underlyingMeasures.length : 0;

		// Check if we have to query the aggregate or only other columns
		List<IColumn<?>> additionalColumns = new ArrayList<>();
		boolean hasPrimitiveMeasure = false;
		for (int i = 0; i < numMeasures; ++i) {
			int measureId = underlyingMeasures[i];
			if (measureId < numAggregateColumns) {
				// It's an aggregated column
				hasPrimitiveMeasure = true;
			} else {
				// Other additional column
				additionalColumns.add(this.additionalColumns.get(measureId - numAggregateColumns));
			}
		}

		// Create a sub values reader
		RecordFormat format = createRecordFormat(underlyingMeasures);
		// Field i of the reader is measure underlyingMeasures[i], matching the record format built
		// just above.
		ResultRecordReader recordReader = new ResultRecordReader(format, underlyingMeasures);

		// Initialize the iteration
		int numAdditionalColumns = additionalColumns.size();
		IAggregateStore aggregates = this.aggregates;

		// For each point, test if it's in the cell set
		PointLocationListReader pointReader = new PointLocationListReader(points);
		// Same visiting rules as the point-only overload. The record reader is moved to the same
		// row before the procedure sees it.
		for (int maxPointId = points.size(), p = 0; p < maxPointId; ++p) {
			// Position the point reader to the current row
			pointReader.setPosition(p);
			recordReader.setRow(p);

			// Loop over the aggregations / additional columns
			if (! hasPrimitiveMeasure || p >= aggregates.capacity() || aggregates.count(p) <= 0) {
				// Perform the test on the additional columns
				for (int i = 0; i < numAdditionalColumns; ++i) {
					IColumn<?> column = additionalColumns.get(i);
					if (p < column.getCapacity() && ! column.isNull(p)) {
						// Execute the user procedure and interrupt if needed
						if (! procedure.execute(pointReader, p, recordReader)) {
							return;
						}

						// Break because we kept the point
						break;
					}
				}
			} else if (! procedure.execute(pointReader, p, recordReader)) {
				return;
			}
		}
	}

	@Override
	public void forEachValue(
			IValueProcedure procedure) {
		int numPoints = points.size();

		// Initialize the procedure
		PointLocationListReader pointReader = new PointLocationListReader(points);
		IAggregateStore aggregates = this.aggregates;

		// Iterate over aggregated values
		final int maxAggPointId = getMaxAggregatesRowId();
		// Values are reported measure by measure, not point by point. For each aggregated measure,
		// only rows below min(point count, store capacity) with a positive count are visited.
		for (String measure : aggregateMeasures.keySet()) {
			int c = aggregates.getMeasureColumnIndex(measure);

			for (int p = 0; p < maxAggPointId; ++p) {
				if (aggregates.count(p) > 0) {
					pointReader.setPosition(p);
					if (! procedure.execute(pointReader, p, measure, c)) {
						return;
					}
				}
			}
		}

		// Iterate over additional values
		IDictionary<String> additionalMeasures = additionalMeasureNames;
		if (additionalMeasures != null) {
			for (int numAdditionalMeasures = additionalMeasures.size(), m = 0; m < numAdditionalMeasures; ++m) {
				String measure = additionalMeasures.read(m);
				// Additional measure m is reported under the same id that getMeasureId gives it.
				int measureId = numAggregateColumns + m;
				IColumn<?> column = additionalColumns.get(m);
				// An additional column may be shorter or longer than the point list, so only rows
				// inside both are read.
				int maxPointId = Math.min(numPoints, column.getCapacity());

				for (int p = 0; p < maxPointId; ++p) {
					if (! column.isNull(p)) {
						pointReader.setPosition(p);
						if (! procedure.execute(pointReader, p, measure, measureId)) {
							return;
						}
					}
				}
			}
		}
	}

	public void contributeAll(
			List<? extends IIterableAggregatesRetrievalResult> results,
			IMeasureMember measure) {
		// Stays null until the first non-empty result. The same column then collects every result
		// in list order, and the measure is added only if some result contributed.
		IColumn<?> columnToWrite = null;

		// For each slot of the given list
		for (int i = 0, numResults = results.size(); i < numResults; ++i) {
			IIterableAggregatesRetrievalResult result = results.get(i);

			// Skip null and empty results
			if (result == null || result.isEmpty()) {
				continue;
			}

			// Sanity check for the compatibility
			if (result.getScope() != getScope() && !result.getScope().equals(getScope())) {
				throw new IllegalArgumentException(
						"Cannot contribute a result with a different scope. Retrieval scope is " + getScope()
								+ " while result scope is " + result.getScope());
			}

			// Retrieve the measure column
			int measureId = result.getMeasureId(measure.getName());
			if (measureId < 0) {
				throw new IllegalArgumentException("Cannot contribute a result with a different measure. Target mesure is "
						+ measure + " while result measures are " + result.getMeasures());
			}

			// Create the column or copy the result
			columnToWrite = copyToColumn(result, measure, measureId, columnToWrite);
		}

		// Add the measure to the result
		if (columnToWrite != null) {
			addAdditionalMeasure(measure, columnToWrite);
		}
	}

	@Override
	public IInternalAggregatesRetrievalResult transform(
			final IMeasureMember measure,
			int[] underlyingMeasures,
			final ITransformProcedure procedure) {
		// Allocate the result column
		final IColumn<?> columnToWrite = createResultColumn(measure);
		// The column covers every point of the list up front, so the transform can write at any
		// row id of this result.
		columnToWrite.ensureCapacity(getRowIdUpperBound());

		// Loop over the points
		final IInterruptor interruptor = CancellationUtils.getCurrentInterruptor();
		// With mask 0xFF, interruption is checked on calls 256, 512 and so on, when count is 255,
		// 511 and so on.
		final int mask = 0xFF;
		forEachPoint(underlyingMeasures, new IValuesProcedure() {

			// Interruption handling
			int count = 0;

			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId, IRecordReader values) {
				// Interrupt handling
				if ((count++ & mask) == mask) {
					interruptor.checkInterruption();
				}

				// Apply the transform procedure
				procedure.transform(pointReader, rowId, values, columnToWrite, rowId);
				return true;
			}
		});

		// Build the name lookup dictionary
		IWritableDictionary<String> additionalNameDic = new ChristmasDictionary<>(true);
		// The returned result holds only the transformed measure. It shares scope and point list
		// with this result and has the empty aggregate store.
		additionalNameDic.map(measure.getName());

		// Build the result
		return new PointListRetrievalResult(
				scope,
				points,
				EmptyAggregateStore.INSTANCE,
				Collections.emptyMap(),
				additionalNameDic,
				Collections.singletonList(measure),
				Collections.singletonList(columnToWrite));
	}

	/**
	 * Transforms the receiver result using the given procedure, and write the result to the given target result.
	 *
	 * <p>
	 * <b>Note:</b> The given writable result must be kept <code>null</code> all the point of the receiver result.
	 * This is not checked by this method.
	 * </p>
	 *
	 * @param result
	 *            the target writable result
	 * @param underlyingMeasures
	 *            the measures to transform
	 * @param measure
	 *            the measure to write the result
	 * @param procedure
	 *            the procedure to apply
	 */
	public void transformInto(
			IIterableAggregatesRetrievalResult result,
			int[] underlyingMeasures,
			IMeasureMember measure,
			final ITransformProcedure procedure) {
		// This check runs only when assertions are enabled.
		assert result.getScope().equals(getScope());

		// Create the column for the result
		final IColumn<?> columnToWrite = createResultColumn(measure);

		// Loop over the given result locations points in the target result point list
		final IPointLocationList pointsList = this.points;
		result.forEachPoint(underlyingMeasures, new AInterruptibleValuesProcedure() {

			int[] buffer = pointsList.createMappingBuffer();

			@Override
			protected boolean doExecute(IPointLocationReader pointReader, int rowId, IRecordReader values) {
				// Map location into target scope
				long posWithFlags = pointsList.mapLocationInScope(pointReader, buffer);
				// When this flag bit is clear, the next mapping gets a fresh copy of the buffer
				// instead of reusing the current array.
				if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER)) {
					buffer = buffer.clone();
				}

				// Compute the transformation
				int targetPoint = Bits.unpack2(posWithFlags);
				// Source points may land on any row of this list, so the column grows to the
				// target row plus one before the write.
				columnToWrite.growCapacity(targetPoint + 1);
				procedure.transform(pointReader, rowId, values, columnToWrite, targetPoint);
				return true;
			}
		});

		// Throws if a measure of the same name is already present. The column is added even when
		// no point was written.
		addAdditionalMeasure(measure, columnToWrite);
	}

	@Override
	public IInternalAggregatesRetrievalResult reduce(
			ILocation reducedLocation, IMeasureMember measure, int[] underlyingMeasures,
			final IAggregationFunction aggregationFunction,
			final ITransformProcedure transformProcedure) {
		// Build the reduced result
		IHierarchicalMapping mapping = getHierarchicalMapping();
		IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reducedLocation, mapping);
		// The reduced scope is built from the given location in this result's mapping.
		ResultTransformationReductionProcedure proc = new ResultTransformationReductionProcedure(
				mapping,
				reducedScope,
				null,
				aggregationFunction,
				transformProcedure.getTransformedType(),
				CancellationUtils.getCurrentInterruptor());
		proc.setSourceReader(new TransformedReader(transformProcedure));

		// Loop over the points
		forEachPoint(underlyingMeasures, proc);
		return proc.createReducedResult(measure);
	}

	/**
	 * Reduces and store the transformation of the underlying measures into the target result
	 * @param result the target result
	 * @param underlyingMeasures the measures to reduce
	 * @param measure the measure where to write the transformation of the underlying measures
	 * @param aggregationFunction
	 *            the aggregation function used during the reduction
	 * @param transformProcedure
	 *            the transformation to apply
	 */
	public void reduceInto(
			IIterableAggregatesRetrievalResult result, int[] underlyingMeasures, IMeasureMember measure,
			final IAggregationFunction aggregationFunction,
			final ITransformProcedure transformProcedure) {
		// Build the reduced result
		ResultTransformationReductionProcedure proc = new ResultTransformationReductionProcedure(
				points,
				null,
				aggregationFunction,
				transformProcedure.getTransformedType(),
				CancellationUtils.getCurrentInterruptor());
		proc.setSourceReader(new TransformedReader(transformProcedure));

		// Loop over the points
		result.forEachPoint(underlyingMeasures, proc);
		// Added as an additional measure, so a measure with the same name already here makes this
		// throw.
		addAdditionalMeasure(measure, proc.getReducedColumn());
	}

	/**
	 * Aggregates the measure present in the list of result into the <code>this</code> result
	 * @param measure the name of the measure to aggregate
	 * @param aggregationFunction the aggregation function
	 * @param results the results list to aggregate
	 */
	public void aggregateInto(
			IMeasureMember measure,
			final IAggregationFunction aggregationFunction,
			List<? extends IIterableAggregatesRetrievalResult> results) {
		ResultReductionProcedure proc = new ResultReductionProcedure(points, null, aggregationFunction, measure.getDataType(), CancellationUtils.getCurrentInterruptor());

		// One id array is reused for every result. The id is looked up per result because results
		// may number the measure differently.
		int[] measureId = new int[1];
		for (int i = 0, numResults = results.size(); i < numResults; ++i) {
			IIterableAggregatesRetrievalResult result = results.get(i);

			if (result == null || result.isEmpty()) {
				continue;
			}

			measureId[0] = result.getMeasureId(measure.getName());

			// Cache the aggregated source column to avoid per point refresh
			IArrayReader srcColumn = result.getColumn(measureId[0]);
			proc.setAggregatedSourceReader(srcColumn);

			result.forEachPoint(measureId, proc);
		}

		// Added as an additional measure, so a measure with the same name already here makes this
		// throw.
		addAdditionalMeasure(measure, proc.getReducedColumn());
	}

	@Override
	public IInternalAggregatesRetrievalResult reduceLinearPostProcessedMeasure(
			IScopeLocation reducedScope,
			final IPostProcessedMeasure<?> measure,
			final ILinearPostProcessor<?> postProcessor) {
		// Build the reduced result
		IPointListReductionFilter filter = points.createReductionFilter(reducedScope);
		ResultTransformationReductionProcedure proc = new ResultTransformationReductionProcedure(reducedScope.getHierarchicalMapping(), reducedScope, filter, postProcessor.getAggregationFunction(), measure.getDataType(), CancellationUtils.getCurrentInterruptor());
		proc.setSourceReader(new NoOpTransformedReader(this, measure));

		// Apply the reduction
		forEachPoint(new int[] { getMeasureId(measure.getName()) }, proc);

		return proc.createReducedResult(measure);
	}

	@Override
	public int getRowIdUpperBound() {
		return points.size();
	}

	/**
	 * @return the maximum aggregatetd row identifier, if any
	 */
	protected int getMaxAggregatesRowId() {
		// Example: with 10 points and a store capacity of 8, aggregated rows 0 to 7 are scanned.
		return Math.min(points.size(), aggregates.capacity());
	}

	@Override
	public IInternalAggregatesRetrievalResult clonePrimitives() {
		// Points and store are cloned and the measure map is copied, so writes to the clone leave
		// this result unchanged. Additional measures are not carried over.
		return new PointListRetrievalResult(
						scope, (IPointLocationList) points.clone(), cloneAggregates(aggregates),
						new HashMap(aggregateMeasures),
						null, null, null
				);
	}

	/** {@inheritDoc} */
	@Override
	public void mergePrimitiveResultsByAggregating(IAggregatesRetrievalResult other) {
		assert this.getScope().equals(other.getScope())
		: "Cannot merge results from different scopes. This scope is " + getScope() + " while the other scope is " + other.getScope();
		// Both assertions run only with assertions enabled. Without them, a result of another type
		// fails at the cast below with ClassCastException.
		assert other instanceof PointListRetrievalResult
		: "Unexpected type for a IAggregatesRetrievalResult: " + other.getClass().getName();

		PointListRetrievalResult otherResult = (PointListRetrievalResult) other;

		// Sanity check of the additional values
		if (additionalMeasureNames != null) {
			// Only results made purely of primitive values are merged here; neither side may hold
			// additional columns.
			throw new IllegalArgumentException("Cannot merge into a result that contains additional values");
		} else if (otherResult.additionalMeasureNames != null) {
			throw new IllegalArgumentException("Cannot merge a result that contains additional values");
		}

		aggregatePrimitive(otherResult);
	}

	/**
	 * @param other the other retrieval result to aggregate with
	 */
	protected void aggregatePrimitive(PointListRetrievalResult other) {
		// Get the point list and check its type
		IPointLocationList otherPointsList = other.getPointsList();
		if (otherPointsList instanceof PointLocationList) {
			// Get the specific locations
			PointLocationList otherLocationList = (PointLocationList) otherPointsList;
			// This result's list is cast to the same type as the other's. Both results must use
			// the same kind of point list, or the cast throws ClassCastException.
			PointLocationList thisLocationList = (PointLocationList) points;

			// Aggregate all components
			int numWc = otherLocationList.getExpressedCoordinates().length;
			int[] wc = new int[numWc];
			for (int i = 0; i < numWc; ++i) {
				// Identity mapping of coordinate positions, since both lists share the scope. For
				// example, 3 expressed coordinates give [0, 1, 2].
				wc[i] = i;
			}

			APointAggregator aggregator = new BatchRowBasedPointAggregator(
					otherLocationList.getPoints(),
					other.aggregates,
					thisLocationList.getPoints(),
					aggregates,
					wc);

			// Aggregate all lines
			final int mask = 0xFF;
			int interruptionCheck = 0;
			for (int maxPointId = other.getMaxAggregatesRowId(), p = 0; p < maxPointId; ++p) {
				// With the pre-increment, interruption is checked once every 256 rows, the first
				// time at row 254.
				if ((++interruptionCheck & mask) == mask) {
					InterruptionUtil.checkInterruption();
				}
				aggregator.aggregateRow(p, p);
			}

			// Complete aggregation
			aggregator.complete();
		} else if (otherPointsList instanceof SinglePointLocationList) {
			// Simple aggregation that will either copy the source point aggregates or aggregate it if necessary.
			if (other.aggregates.capacity() == 0 || other.aggregates.count(0) == 0l) {
				// Other point is empty, there is nothing to aggregate
				return;
			}
			// The single point lives at row 0 in both stores. The binding is made before the
			// capacity of this store is grown.
			IAggregateStoreBinding binding = aggregates.bindAggregates(other.aggregates);
			// Copy rather than aggregate while this point has no contribution yet.
			if (aggregates.capacity() == 0 || aggregates.count(0) == 0l) {
				// This result point is empty, simply copy other point
				aggregates.ensureCapacity(1); // Ensure the point exists
				binding.copy(0, 0);
			} else {
				// This result point is not empty, aggregate other point
				binding.aggregate(0, 0);
			}
		} else {
			throw new IllegalArgumentException("Unknown point list type : " + otherPointsList.getClass().getName());
		}
	}

	@Override
	public IInternalAggregatesRetrievalResult reducePrimitiveMeasures(
			IScopeLocation location,
			Collection<? extends IMeasureMember> measures) {
		// toArray into an IAggregatedMeasure array throws ArrayStoreException if any given measure
		// is not aggregated, so callers must pass aggregated measures only.
		PointListRetrievalResult reducedRetrievalResult = new PointListRetrievalResult(location, measures.toArray(new IAggregatedMeasure[measures.size()]));

		int[] wc = computeCoordinatesForReduction(reducedRetrievalResult);

		// Aggregate
		// Prepare the reduction filter and the aggregator
		final IPointListReductionFilter filter = points.createReductionFilter(reducedRetrievalResult.getScope());
		final IAggregateStore sourceAggregates = aggregates;
		// For a single point list, the source dictionary gets one empty point standing for row 0
		// of its store, while the reduced result's dictionary starts empty.
		final APointAggregator aggregator = new BatchRowBasedPointAggregator(
				getPointDictionaryOrCreateFakeOne(true),
				sourceAggregates,
				reducedRetrievalResult.getPointDictionaryOrCreateFakeOne(false),
				reducedRetrievalResult.aggregates,
				wc);

		// Proceed the actual aggregation
		if (filter == null) {
			// No filter, aggregate everything
			for (int maxPointId = getMaxAggregatesRowId(), p = 0; p < maxPointId; ++p) {
				// Rows with a zero count hold no contribution and are skipped. The bound is the
				// smaller of the point count and the store capacity.
				if (sourceAggregates.count(p) > 0) {
					aggregator.aggregateRow(p, p);
				}
			}
		} else {
			// Apply the filter.
			points.forEachPoint(new IPointProcedure() {

				@Override
				public boolean execute(
						IPointLocationReader pointReader,
						int rowId) {
					// Both the filter and a positive count are required; the procedure always
					// returns true, so every point is examined.
					if (filter.accepts(pointReader) && rowId < sourceAggregates.capacity() && sourceAggregates.count(rowId) > 0) {
						aggregator.aggregateRow(rowId, rowId);
					}
					return true;
				}
			});
		}

		// Clean the aggregator
		aggregator.complete();
		return reducedRetrievalResult;
	}

	/**
	 * Returns, if it is available, the PointDictionary from this point location list.
	 * If the PointDictionary is not available (eg: is the point location list is a {@link SinglePointLocationList}) create
	 * IntegerArrayDictionaryWithHash, and eventually map a single empty point,
	 * @param canMapOnePoint whether to map one empty point into the created dictionary
	 * @return the PointDictionary from the point location list of this {@link PointListRetrievalResult}
	 */
	protected IFixedLengthIntegerArrayDictionary getPointDictionaryOrCreateFakeOne(boolean canMapOnePoint) {
		if (points instanceof PointLocationList) {
			return ((PointLocationList) points).getPoints();
		} else {
			// The dictionary holds arrays of length 0. With canMapOnePoint, the single empty point
			// stands for the one row of a single point store.
			final IntegerArrayDictionaryWithHash dic = new IntegerArrayDictionaryWithHash(0);
			if (canMapOnePoint) {
				// Add a unique (empty) point into a small dictionary if asked
				dic.map(new int[0]);
			}
			return dic;
		}
	}

	/**
	 * Computes the coordinates of a reduction location int the receiver coordinates system
	 * @param reducedResult the reduction target
	 * @return the coordinates of the reduction location
	 */
	protected int[] computeCoordinatesForReduction(PointListRetrievalResult reducedResult) {
		// Determine the coordinates of the reduced location in the point locations of this result
		// Note: Handle only PointLocationList. Other implementation are not supposed to be called in this method.
		// Hence there is no point executing the algorithm if the point dictionary is not available.
		if (this.points instanceof PointLocationList && reducedResult.points instanceof PointLocationList) {
			// Get the expressed coordinates of both retrieval scopes.
			int[] initialExpressedCoords = ((PointLocationList) this.points).getExpressedCoordinates();
			int[] reducedExpressedCoords = ((PointLocationList) reducedResult.points).getExpressedCoordinates();
			// The reduced expressed coordinates are expected to be a subset of the initial ones.
			int[] wc = new int[reducedExpressedCoords.length];
			int reducedIndex = 0;
			// The walk assumes both expressed coordinate arrays are in ascending order, and that
			// the reduced array is a subset of the initial one. Example: initial [1, 3, 4, 7] and
			// reduced [3, 7] give wc = [1, 3], the positions of 3 and 7 in the initial array. With
			// reduced [3, 5], the walk reaches 7 while looking for 5 and throws.
			for (int initialIndex = 0; initialIndex < initialExpressedCoords.length && reducedIndex < reducedExpressedCoords.length; initialIndex++) {
				int initialCoord = initialExpressedCoords[initialIndex];
				int reducedCoord = reducedExpressedCoords[reducedIndex];
				if (initialCoord == reducedCoord) {
					wc[reducedIndex++] = initialIndex;
				} else if (initialCoord >= reducedCoord) {
					// Current initial expressed coordinate should have been aggregate but was not (also test included in the for loop)
					throw createIncompatibleReductionLocationsException(this.points.getScope(), reducedResult.points.getScope());
				}
				// Else (initialCoord < nextReducedCoord) (also test included in the for loop)
			}
			// Should have mapped all the reduced expressed coordinates
			if (reducedIndex != reducedExpressedCoords.length) {
				throw createIncompatibleReductionLocationsException(this.points.getScope(), reducedResult.points.getScope());
			}

			return wc;
		} else {
			// When either list is not a PointLocationList, no coordinate is mapped and the
			// aggregator works on the dictionaries from getPointDictionaryOrCreateFakeOne.
			return new int[0];
		}
	}

	protected QuartetRuntimeException createIncompatibleReductionLocationsException(
			IScopeLocation initialScope,
			IScopeLocation reducedScope) {
		return new QuartetRuntimeException("Incompatible locations for reduction:\n\t"
				+ "Initial=" + initialScope + "\n\t" + "Reduced=" + reducedScope);
	}

	public void contribute(IDictionary<ILocation> locations, IAggregateStore aggregates) {
		// TODO copy in a single pass
		// Bind aggregates
		IAggregateStoreBinding binding = this.aggregates.bindAggregates(aggregates);

		// Aggregates one by one
		for (int l = 0, numLocations = locations.size(); l < numLocations; ++l) {
			// Row l of the given store belongs to location l of the dictionary. A row that already
			// holds a contribution is aggregated into; otherwise the store is grown and the row is
			// copied. The bound is read again for each location because mapping and copying can
			// grow the list and the store.
			ILocation loc = locations.read(l);

			// Get or create the result point
			int maxPointId = getMaxAggregatesRowId();

			// Map the location
			int targetPoint = points.mapLocation(loc);

			// Aggregate (or copy)
			if (targetPoint < maxPointId && this.aggregates.count(targetPoint) > 0) {
				binding.aggregate(l, targetPoint);
			} else {
				this.aggregates.ensureCapacity(targetPoint + 1);
				binding.copy(l, targetPoint);
			}
		}
	}

	public IColumn<?> addAdditionalMeasureFrom(IIterableAggregatesRetrievalResult other, IMeasureMember measure) {
		// Sanity check of the scopes
		assert this.getScope().equals(other.getScope())
		: "Cannot merge results from different scopes. This scope is " + getScope() + " while the other scope is " + other.getScope();

		int additionalMeasureId = other.getMeasureId(measure.getName());

		if (additionalMeasureId < 0) {
			throw new IllegalArgumentException("Target measure is not present in the input result" + measure.getName());
		}

		// Create the target column
		IColumn<?> column = createAdditionalColumnFrom(other, measure, additionalMeasureId);
		// The base copyToColumn never returns null. The check serves subclasses overriding
		// createAdditionalColumnFrom, whose contract allows null.
		if (column != null) {
			addAdditionalMeasure(measure, column);
		}
		return column;
	}

	/**
	 * Creates a new column containing the values of the given measure present in the other result
	 * @param other the other result
	 * @param otherMeasure the measure to copy
	 * @param otherMeasureId the measure id in the other result
	 * @return the created column, or <code>null</code> if nothing has to be written
	 */
	protected IColumn<?> createAdditionalColumnFrom(
			IIterableAggregatesRetrievalResult other,
			IMeasureMember otherMeasure,
			int otherMeasureId) {
		return copyToColumn(other, otherMeasure, otherMeasureId, null);
	}

	/**
	 * Creates a column whose value at a row is a copy of the measure present in the other result.
	 * @param other the other result to read
	 * @param otherMeasure the measure to copy
	 * @param otherMeasureId the measure id in the other result
	 * @param targetColumn the column to write into. Can be <code>null</code>
	 * @return the column containing the value of the measure in the other result
	 */
	protected IColumn<?> copyToColumn(
			IIterableAggregatesRetrievalResult other,
			IMeasureMember otherMeasure,
			int otherMeasureId,
			IColumn<?> targetColumn) {
		// Create the target column
		IArrayReader srcColumn = other.getColumn(otherMeasureId);
		IAggregation copyAggregation = extractCopyAggregationFunction(srcColumn, otherMeasure.getDataType());
		final IColumn<?> resultColumn;
		if (targetColumn == null) {
			// This resolves to the IChunkFactory overload, so the copy aggregation also serves as
			// the new column's chunk factory.
			resultColumn = createResultColumn(copyAggregation);
		} else {
			resultColumn = targetColumn;
		}

		// Copy the other result point
		IAggregationBinding copyBinding = copyAggregation.bindAggregates(srcColumn, resultColumn);

		// For over the other result points. We will copy the value if it exists in the known measures of the receiver.
		final IPointLocationList pointsList = this.points;
		other.forEachPoint(new int[] { otherMeasureId }, new IPointProcedure() {

			int[] buffer = pointsList.createMappingBuffer();

			int capacity = resultColumn.getCapacity();

			@Override
			public boolean execute(
					IPointLocationReader pointReader,
					int rowId) {
				// Map location into target. If we are in the same scope the location of the mapped point will be equals.
				long posWithFlags = pointsList.mapLocationInScope(pointReader, buffer);
				// When this flag bit is clear, the next mapping gets a fresh copy of the buffer
				// instead of reusing the current array.
				if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER)) {
					buffer = buffer.clone();
				}

				int targetPoint = Bits.unpack2(posWithFlags);

				// The capacity is cached to avoid a query per point. growCapacity returns the new
				// capacity, which keeps the cache in step.
				if (targetPoint >= capacity) {
					capacity = resultColumn.growCapacity(targetPoint + 1);
				}

				// Copy
				copyBinding.copy(rowId, targetPoint);
				return true;
			}
		});
		return resultColumn;
	}

	@Override
	public void copyInCellSet(IScopedCellSet cellSet) {
		// Only ScopedCellSet targets are supported.
		if (!(cellSet instanceof ScopedCellSet)) {
			throw new IllegalArgumentException("Unexpected cell set type: " + cellSet.getClass().getName());
		}

		// Look for commonly-known measures
		ScopedCellSet cs = (ScopedCellSet) cellSet;
		final IAggregateStore aggregates = this.aggregates;
		Set<String> targetStoreMeasures = cs.getAggregates().getAvailableMeasures();
		List<String> commonMeasures = new ArrayList<>(targetStoreMeasures.size());
		final List<String> extraMeasures = new ArrayList<>(targetStoreMeasures.size());
		final List<IColumn<?>> extraColumns = new ArrayList<>(targetStoreMeasures.size());

		// Classify each measure in the source retrieval
		for (String measure : aggregates.getAvailableMeasures()) {
			// Measures known by the target store go through one direct writer on a filtered store.
			// All others, including every additional measure, get one buffered writer each.
			if (targetStoreMeasures.contains(measure)) {
				// Measure is known by the source cell set
				commonMeasures.add(measure);
			} else {
				// Need to create it. There is only the reference to the measure column, the values will be set later on
				extraMeasures.add(measure);
				extraColumns.add(aggregates.getColumn(aggregates.getMeasureColumnIndex(measure)));
			}
		}

		// Create a writer for known measures
		final IDirectCellSetWriter writer;
		if (!commonMeasures.isEmpty()) {
			writer = cs.createDirectPartialCellSetWriter(
					this.getScope(),
					this.aggregates.filter(commonMeasures.toArray(new String[commonMeasures.size()])));
		} else {
			writer = null;
		}

		// Add the additional measures to the extra measures
		if (additionalMeasureNames != null) {
			int numAdditionalMeasures = additionalMeasureNames.size();
			for (int i = 0; i < numAdditionalMeasures; ++i) {
				extraMeasures.add(additionalMeasureNames.read(i));
				extraColumns.add(additionalColumns.get(i));
			}
		}

		// Create the buffered writer eventually
		final int numExtraMeasures = extraMeasures.size();
		final IBufferedCellSetWriter[] bufferedWriters;
		if (numExtraMeasures > 0) {
			bufferedWriters = new IBufferedCellSetWriter[numExtraMeasures];
			int idx = 0;
			for (String measure : extraMeasures) {
				bufferedWriters[idx++] = cellSet.createBufferedCellSetWriter(this.getScope(), measure);
			}
		} else {
			bufferedWriters = null;
		}

		forEachPoint(new IPointProcedure() {

			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				// Range points write nothing.
				if (pointReader.isRange()) {
					// TODO handle range coordinates on dictionary
					return true;
				}
				ILocation loc = pointReader.asImmutable();
				// The direct writer only receives rows with a positive count.
				if (writer != null && rowId < aggregates.capacity() && aggregates.count(rowId) > 0) {
					writer.write(loc, rowId);
				}

				for (int i = 0; i < numExtraMeasures; ++i) {
					IColumn<?> column = extraColumns.get(i);
					// Rows beyond a column's capacity write nothing for that measure.
					if (rowId < column.getCapacity()) {
						bufferedWriters[i].write(loc, column.read(rowId));
					}
				}
				return true;
			}
		});

		// Flush unknown values writers
		for (int i = 0; i < numExtraMeasures; ++i) {
			// Each buffered writer is flushed once, after every point has been written.
			bufferedWriters[i].flush();
		}
	}

	@Override
	public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(IPostProcessedMeasure<?> measure) {
		return new PostProcessedRetrievalResultWriter(this, measure);
	}

	/**
	 * Gives the data type of the given column.
	 * @param column the column (measure id)
	 * @return the data type of the column
	 */
	public int getColumnDataType(int column) {
		if (column < numAggregateColumns) {
			// Aggregated measure
			return aggregates.getColumnDataType(column);
		} else {
			// Not aggregated measure
			IMeasureMember additionalMeasure = additionalMeasures.get(column - numAggregateColumns);
			return additionalMeasure.getDataType();
		}
	}

	@Override
	public boolean isNull(int row, int column) {
		// For aggregated measures, rows beyond the store or with a zero count read as null. For
		// additional columns only the capacity is checked.
		if (column < numAggregateColumns) {
			// Aggregated measure
			return (row < aggregates.capacity() && aggregates.count(row) > 0) ? aggregates.isNull(row, column) : true;
		} else {
			// Not aggregated measure
			IColumn<?> additionalColumn = additionalColumns.get(column - numAggregateColumns);
			return row < additionalColumn.getCapacity() ? additionalColumn.read(row) == null : true;
		}
	}

	@Override
	public Object read(int row, int column) {
		// Same rule as isNull: rows beyond the store or with a zero count give null, and
		// additional columns check only capacity.
		if (column < numAggregateColumns) {
			// Aggregated measure
			return (row < aggregates.capacity() && aggregates.count(row) > 0) ? aggregates.read(row, column) : null;
		} else {
			// Not aggregated measure
			IColumn<?> additionalColumn = additionalColumns.get(column - numAggregateColumns);
			return row < additionalColumn.getCapacity() ? additionalColumn.read(row) : null;
		}
	}

	@Override
	public boolean readBoolean(int row, int column) {
		// Unlike read, this and the other typed readers below do no capacity or count check.
		// Callers check isNull first for rows that may hold no value.
		if (column < numAggregateColumns) {
			// Aggregated measure
			return aggregates.readBoolean(row, column);
		} else {
			// Not aggregated measure
			IColumn<?> additionalColumn = additionalColumns.get(column - numAggregateColumns);
			return additionalColumn.readBoolean(row);
		}
	}

	@Override
	public int readInt(int row, int column) {
		if (column < numAggregateColumns) {
			// Aggregated measure
			return aggregates.readInt(row, column);
		} else {
			// Not aggregated measure
			IColumn<?> additionalColumn = additionalColumns.get(column - numAggregateColumns);
			return additionalColumn.readInt(row);
		}
	}

	@Override
	public long readLong(int row, int column) {
		if (column < numAggregateColumns) {
			// Aggregated measure
			return aggregates.readLong(row, column);
		} else {
			// Not aggregated measure
			IColumn<?> additionalColumn = additionalColumns.get(column - numAggregateColumns);
			return additionalColumn.readLong(row);
		}
	}

	@Override
	public double readDouble(int row, int column) {
		if (column < numAggregateColumns) {
			// Aggregated measure
			return aggregates.readDouble(row, column);
		} else {
			// Not aggregated measure
			IColumn<?> additionalColumn = additionalColumns.get(column - numAggregateColumns);
			return additionalColumn.readDouble(row);
		}
	}

	@Override
	public float readFloat(int row, int column) {
		if (column < numAggregateColumns) {
			// Aggregated measure
			return aggregates.readFloat(row, column);
		} else {
			// Not aggregated measure
			IColumn<?> additionalColumn = additionalColumns.get(column - numAggregateColumns);
			return additionalColumn.readFloat(row);
		}
	}

	@Override
	public PointListRetrievalResult mergeByCopying(IAggregatesRetrievalResult otherResult) {
		// Duplicate values are passed to the store with aggregateDuplicateValues false, whereas
		// combineWith passes true.
		return combineWith(Collections.singletonList(otherResult), /* aggregateDuplicateValues */ false);
	}

	public IInternalAggregatesRetrievalResult combineWith(List<? extends IAggregatesRetrievalResult> otherResults) {
		return combineWith(otherResults, /* aggregateDuplicateValues */ true);
	}

	@SuppressWarnings("unchecked")
	protected PointListRetrievalResult combineWith(List<? extends IAggregatesRetrievalResult> otherResults, boolean aggregateDuplicateValues) {
		final int numOthers = otherResults.size();

		/* combine the target locations */
		final IPointLocationList combinedLocationList = (IPointLocationList) this.points.clone();
		// otherToCombinedPointIndexes[i][r] is the combined row of row r of the i-th other result.
		final int[][] otherToCombinedPointIndexes = new int[numOthers][];
		for (int i = 0; i < numOthers; i++) {
			// Every other result must be a PointListRetrievalResult, or the cast throws
			// ClassCastException.
			final PointListRetrievalResult otherResult = (PointListRetrievalResult) otherResults.get(i);
			if(!this.getScope().equals(otherResult.getScope())) {
				throw new IllegalArgumentException("Cannot merge results from different scopes. "
						+ "This scope is " + getScope() + " while the other scope is " + otherResult.getScope());
			}
			otherToCombinedPointIndexes[i] = otherResult.mapAllLocationsInto(combinedLocationList);
		}
		// Read after all mappings, since mapping the other results can add points to the combined
		// list.
		final int combinedColumnsSize = combinedLocationList.size();

		/* combine the native aggregates */
		final Map<String, IAggregatedMeasure<?, ?>> combinedAggregateMeasures = new HashMap<>(this.aggregateMeasures);
		final IAggregateStore[] otherStores = new IAggregateStore[numOthers];
		for (int i = 0; i < numOthers; i++) {
			final PointListRetrievalResult otherResult = (PointListRetrievalResult) otherResults.get(i);
			otherStores[i] = otherResult.aggregates;
			// On a name clash, the later result's measure object replaces the earlier one in the
			// map.
			combinedAggregateMeasures.putAll(otherResult.aggregateMeasures);
		}
		// The flag decides how the store handles values that several results hold at the same
		// combined row.
		final IAggregateStore combinedStore = this.aggregates.combineWith(otherStores, otherToCombinedPointIndexes, combinedAggregateMeasures.values(), combinedColumnsSize, aggregateDuplicateValues);

		/* combine all the additional measures */
		final PointListRetrievalResult combinedResult = new PointListRetrievalResult(this.scope, combinedLocationList, combinedStore, combinedAggregateMeasures, null, null, null);
		if (this.additionalMeasures != null) {
			for (IMeasureMember additionalMeasure : this.additionalMeasures) {
				final int position = this.additionalMeasureNames.getPosition(additionalMeasure.getName());
				// This result's columns are attached by reference without remapping. This relies
				// on its rows keeping their ids in the cloned list.
				combinedResult.addAdditionalMeasure(additionalMeasure, this.additionalColumns.get(position));
			}
		}
		for (int i = 0; i < numOthers; i++) {
			final PointListRetrievalResult otherResult = (PointListRetrievalResult) otherResults.get(i);
			if (otherResult.additionalMeasures != null) {
				for (IMeasureMember additionalMeasure : otherResult.additionalMeasures) {
					// Other results' additional values are remapped through their index arrays. A
					// name already present writes into the existing column.
					combinedResult.copyAdditionalMeasure(additionalMeasure, otherResult, otherToCombinedPointIndexes[i], combinedColumnsSize);
				}
			}
		}

		return combinedResult;
	}

	/**
	 * Maps all the locations of the current scope into the given location list
	 * @param otherLocationList the location list to map the points into
	 * @return the indexes of the mapped points
	 */
	protected int[] mapAllLocationsInto(final IPointLocationList otherLocationList) {
		final int[] result = new int[points.size()];
		points.forEachPoint(new IPointProcedure() {
			int[] buffer = otherLocationList.createMappingBuffer();
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				long posWithFlags = otherLocationList.mapLocationInScope(pointReader, buffer);
				// When this flag bit is clear, the next mapping gets a fresh copy of the buffer
				// instead of reusing the current array.
				if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER)) {
					buffer = buffer.clone();
				}
				// result[r] is the row in the other list where row r of this list landed.
				result[rowId] = Bits.unpack2(posWithFlags);
				return true;
			}
		});
		return result;
	}

	/**
	 * Copies additional measure from the other result into this result
	 * @param additionalMeasure the measure to copy
	 * @param otherResult the other result containing the measure
	 * @param otherToThisPointIndex the point index of the other result points mapped to the point indexes of this result.
	 * @param columnCapacity the capacity of the columns holding the additionnal values.
	 */
	protected void copyAdditionalMeasure(IMeasureMember additionalMeasure, PointListRetrievalResult otherResult, int[] otherToThisPointIndex, int columnCapacity) {
		String measureName = additionalMeasure.getName();
		IAggregation copyAggregation = CopyFunction.createAggregation(additionalMeasure.getDataType());
		final int otherMeasureId = otherResult.getMeasureId(measureName);
		final IColumn<?> columnToReadFrom = otherResult.getColumn(otherMeasureId);
		final int measureId = this.getMeasureId(measureName);
		final IColumn<?> columnToWriteTo;
		// Absent measures get a new empty column, registered here before any value is copied.
		if (measureId < 0) {
			// The measure does not exist on this result -> create the column now
			columnToWriteTo = createResultColumn(copyAggregation);
			this.addAdditionalMeasure(additionalMeasure, columnToWriteTo);
		} else {
			// The measure already exists on this result -> use it
			columnToWriteTo = this.getColumn(measureId);
		}
		final IAggregationBinding copyBinding = copyAggregation.bindSource(columnToReadFrom, columnToWriteTo);
		// The column is sized to the combined point count up front, so every mapped target row
		// exists.
		columnToWriteTo.ensureCapacity(columnCapacity);
		for (int j = 0, len = otherToThisPointIndex.length; j < len; j++) {
			// Every row of the other result is copied. For example, mapping [0, 5, 2] copies rows
			// 0, 1 and 2 to rows 0, 5 and 2.
			copyBinding.copy(j, otherToThisPointIndex[j]);
		}
	}

	// Specific value procedures

	public static abstract class AObjectTransformationProcedure<T> implements ITransformProcedure {

		@Override
		public int getTransformedType() {
			return Types.TYPE_OBJECT;
		}

		@Override
		public boolean transform(
				IPointLocationReader pointReader,
				int rowId,
				IRecordReader underlyingValues,
				IArrayWriter writer,
				int targetRowId) {
			T value = doTransform(pointReader, rowId, underlyingValues);

			// A null value is not written, so the target row keeps what it held. The return value
			// tells whether a value was written.
			if (value != null) {
				writer.write(targetRowId, value);
			}

			return value != null;
		}

		/**
		 * Transform procedure
		 *
		 * @param pointReader : The underlying cell location reader
		 * @param rowId : the current Row position.
		 * @param underlyingValues the underlying values to extract
		 * @return the value to write. Can <code>null</code>
		 */
		protected abstract T doTransform(IPointLocationReader pointReader, int rowId, IRecordReader underlyingValues);

	}

	public static abstract class ABooleanTransformationProcedure implements ITransformProcedure {

		@Override
		public int getTransformedType() {
			return Types.TYPE_BOOLEAN;
		}

		@Override
		public boolean transform(
				IPointLocationReader pointReader,
				int rowId,
				IRecordReader underlyingValues,
				IArrayWriter writer,
				int targetRowId) {
			// Primitive transforms always write a value and report true.
			writer.writeBoolean(targetRowId, doTransform(pointReader, rowId, underlyingValues));
			return true;
		}

		/**
		 * Transform procedure
		 *
		 * @param pointReader : The underlying cell location reader
		 * @param rowId : the current Row position.
		 * @param underlyingValues the underlying values to extract
		 * @return the value to write
		 */
		protected abstract boolean doTransform(IPointLocationReader pointReader, int rowId, IRecordReader underlyingValues);

	}

	public static abstract class AIntegerTransformationProcedure implements ITransformProcedure {

		@Override
		public int getTransformedType() {
			return Types.TYPE_INT;
		}

		@Override
		public boolean transform(
				IPointLocationReader pointReader,
				int rowId,
				IRecordReader underlyingValues,
				IArrayWriter writer,
				int targetRowId) {
			writer.writeInt(targetRowId, doTransform(pointReader, rowId, underlyingValues));
			return true;
		}

		/**
		 * Transform procedure
		 *
		 * @param pointReader : The underlying cell location reader
		 * @param rowId : the current Row position.
		 * @param underlyingValues the underlying values to extract
		 * @return the value to write
		 */
		protected abstract int doTransform(IPointLocationReader pointReader, int rowId, IRecordReader underlyingValues);

	}

	public static abstract class ALongTransformationProcedure implements ITransformProcedure {

		@Override
		public int getTransformedType() {
			return Types.TYPE_LONG;
		}

		@Override
		public boolean transform(
				IPointLocationReader pointReader,
				int rowId,
				IRecordReader underlyingValues,
				IArrayWriter writer,
				int targetRowId) {
			writer.writeLong(targetRowId, doTransform(pointReader, rowId, underlyingValues));
			return true;
		}

		/**
		 * Transform procedure
		 *
		 * @param pointReader : The underlying cell location reader
		 * @param rowId : the current Row position.
		 * @param underlyingValues the underlying values to extract
		 * @return the value to write
		 */
		protected abstract long doTransform(IPointLocationReader pointReader, int rowId, IRecordReader underlyingValues);

	}

	public static abstract class AFloatTransformationProcedure implements ITransformProcedure {

		@Override
		public int getTransformedType() {
			return Types.TYPE_FLOAT;
		}

		@Override
		public boolean transform(
				IPointLocationReader pointReader,
				int rowId,
				IRecordReader underlyingValues,
				IArrayWriter writer,
				int targetRowId) {
			writer.writeFloat(targetRowId, doTransform(pointReader, rowId, underlyingValues));
			return true;
		}

		/**
		 * Transform procedure
		 *
		 * @param pointReader : The underlying cell location reader
		 * @param rowId : the current Row position.
		 * @param underlyingValues the underlying values to extract
		 * @return the value to write
		 */
		protected abstract float doTransform(IPointLocationReader pointReader, int rowId, IRecordReader underlyingValues);

	}

	public static abstract class ADoubleTransformationProcedure implements ITransformProcedure {

		@Override
		public int getTransformedType() {
			return Types.TYPE_DOUBLE;
		}

		@Override
		public boolean transform(
				IPointLocationReader pointReader,
				int rowId,
				IRecordReader underlyingValues,
				IArrayWriter writer,
				int targetRowId) {
			writer.writeDouble(targetRowId, doTransform(pointReader, rowId, underlyingValues));
			return true;
		}

		/**
		 * Transform procedure
		 *
		 * @param pointReader : The underlying cell location reader
		 * @param rowId : the current Row position.
		 * @param underlyingValues the underlying values to extract
		 * @return the value to write
		 */
		protected abstract double doTransform(IPointLocationReader pointReader, int rowId, IRecordReader underlyingValues);

	}

	@Override
	public PointListRetrievalResultTransporter createTransporter() {
		return new PointListRetrievalResultTransporter(this);
	}

	/**
	 * Extracts or creates the {@link IAggregation} to use during a copy between results.
	 * @param srcColumn the source column to copy
	 * @param otherDataType the source type
	 * @return the aggregation function to use for the copy.
	 */
	public static IAggregation extractCopyAggregationFunction(
			IArrayReader srcColumn,
			final int otherDataType) {
		// When the source column's chunk factory is an aggregation, it is reused so the target
		// column is built from the same factory. Otherwise a copy aggregation is created from the
		// data type.
		return srcColumn instanceof ChunkedColumn && (((ChunkedColumn) srcColumn).getChunkFactory() instanceof IAggregation)
				? (IAggregation) ((ChunkedColumn) srcColumn).getChunkFactory()
						: CopyFunction.createAggregation(otherDataType);
	}

	/**
	 * A record reader reading the values of {@link PointListRetrievalResult}
	 */
	protected class ResultRecordReader extends ARecordReader {

		/** The format of the stored records */
		protected final IRecordFormat format;

		/** The measures to read */
		protected final int[] measureIds;

		/** The position of the reader */
		protected int rowId;

		/**
		 * @param format the format of the stored records. Must not be <code>null</code>
		 * @param measureIds the measures to read. Must not be <code>null</code>
		 */
		public ResultRecordReader(IRecordFormat format, int[] measureIds) {
			this.format = format;
			this.measureIds = measureIds;
		}

		/**
		 * @param rowId the rowId to set
		 */
		public void setRow(int rowId) {
			this.rowId = rowId;
		}

		@Override
		public boolean isNull(int position) {
			int rowId = this.rowId;
			// position is a field index in this reader's format, turned into a measure id through
			// measureIds.
			int measureId = measureIds[position];
			if (measureId < numAggregateColumns) {
				// Aggregate
				IAggregateStore store = aggregates;
				// A row is null when it lies beyond the store, holds no contribution, or holds
				// null in the store.
				return rowId >= store.capacity() || store.count(rowId) == 0 || store.isNull(rowId, measureId);
			} else {
				// Additional value
				IColumn<?> column = getAdditionalColumn(measureId);
				return rowId >= column.getCapacity() || column.isNull(rowId);
			}
		}

		@Override
		public Object read(int position) {
			int rowId = this.rowId;
			int measureId = measureIds[position];
			if (measureId < numAggregateColumns) {
				// Aggregate
				IAggregateStore store = aggregates;
				if (rowId < store.capacity() && store.count(rowId) > 0) {
					return store.read(rowId, measureId);
				} else {
					return null;
				}
			} else {
				// Additional value
				IColumn<?> column = getAdditionalColumn(measureId);
				return rowId < column.getCapacity() ? column.read(rowId) : null;
			}
		}

		@Override
		public boolean readBoolean(int position) {
			int rowId = this.rowId;
			int measureId = measureIds[position];
			if (measureId < numAggregateColumns) {
				// Aggregate
				IAggregateStore store = aggregates;
				if (rowId < store.capacity() && store.count(rowId) > 0) {
					return store.readBoolean(rowId, measureId);
				} else {
					// Rows with no value return the record format's default for that field.
					return (Boolean) format.getDefault(position);
				}
			} else {
				// Additional value
				IColumn<?> column = getAdditionalColumn(measureId);
				if (rowId < column.getCapacity() && !column.isNull(rowId)) {
					return column.readBoolean(rowId);
				} else {
					return (Boolean) format.getDefault(position);
				}
			}
		}

		@Override
		public int readInt(int position) {
			int rowId = this.rowId;
			int measureId = measureIds[position];
			if (measureId < numAggregateColumns) {
				// Aggregate
				IAggregateStore store = aggregates;
				if (rowId < store.capacity() && store.count(rowId) > 0) {
					return store.readInt(rowId, measureId);
				} else {
					return (Integer) format.getDefault(position);
				}
			} else {
				// Additional value
				IColumn<?> column = getAdditionalColumn(measureId);
				if (rowId < column.getCapacity() && !column.isNull(rowId)) {
					return column.readInt(rowId);
				} else {
					return (Integer) format.getDefault(position);
				}
			}
		}

		@Override
		public long readLong(int position) {
			int rowId = this.rowId;
			int measureId = measureIds[position];
			if (measureId < numAggregateColumns) {
				// Aggregate
				IAggregateStore store = aggregates;
				if (rowId < store.capacity() && store.count(rowId) > 0) {
					return store.readLong(rowId, measureId);
				} else {
					return (Long) format.getDefault(position);
				}
			} else {
				// Additional value
				IColumn<?> column = getAdditionalColumn(measureId);
				if (rowId < column.getCapacity() && !column.isNull(rowId)) {
					return column.readLong(rowId);
				} else {
					return (Long) format.getDefault(position);
				}
			}
		}

		@Override
		public double readDouble(int position) {
			int rowId = this.rowId;
			int measureId = measureIds[position];
			if (measureId < numAggregateColumns) {
				// Aggregate
				IAggregateStore store = aggregates;
				if (rowId < store.capacity() && store.count(rowId) > 0) {
					return store.readDouble(rowId, measureId);
				} else {
					return (Double) format.getDefault(position);
				}
			} else {
				// Additional value
				IColumn<?> column = getAdditionalColumn(measureId);
				if (rowId < column.getCapacity() && !column.isNull(rowId)) {
					return column.readDouble(rowId);
				} else {
					return (Double) format.getDefault(position);
				}
			}
		}

		@Override
		public float readFloat(int position) {
			int rowId = this.rowId;
			int measureId = measureIds[position];
			if (measureId < numAggregateColumns) {
				// Aggregate
				IAggregateStore store = aggregates;
				if (rowId < store.capacity() && store.count(rowId) > 0) {
					return store.readFloat(rowId, measureId);
				} else {
					return (Float) format.getDefault(position);
				}
			} else {
				// Additional value
				IColumn<?> column = getAdditionalColumn(measureId);
				if (rowId < column.getCapacity() && !column.isNull(rowId)) {
					return column.readFloat(rowId);
				} else {
					return (Float) format.getDefault(position);
				}
			}
		}

		public int readHashCode(int fieldIndex) {
			// Field hashing is not supported by this reader.
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecord clone() {
			return Records.copy(this);
		}

		@Override
		public IRecordFormat getFormat() {
			return format;
		}

		public void transfer(Object[] tuple) {
			Records.transfer(this, tuple);
		}

		public void transfer(IRecordAcceptor acceptor) {
			Records.transfer(this, acceptor);
		}
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Default output building method
	 * @param result result to dump in a string
	 * @return String value of the result argument
	 */
	public static String toString(IIterableAggregatesRetrievalResult result) {
		final StringBuilder b = new StringBuilder();

		// An empty result prints as "EMPTY" and runs no point procedure.
		if (result.isEmpty()) {
			return "EMPTY";
		}

		result.forEachPoint(new IPointProcedure() {

			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				b.append(pointReader).append(": {");

				boolean hasValue = false;
				for (String measure : result.getMeasures()) {
					int measureId = result.getMeasureId(measure);
					Object value = result.read(rowId, measureId);
					if (value != null) {
						b.append(measure);
						b.append(" = ");
						b.append(value);
						b.append(", ");
						hasValue = true;
					}
				}

				if (hasValue) {
					// Remove the last comma
					final int len = b.length();
					// Example: "p: {a = 1, " becomes "p: {a = 1}". The last comma turns into the
					// closing brace and the trailing space is cut.
					b.setCharAt(len - 2, '}');
					b.setLength(len - 1);
				} else {
					b.append('}');
				}
				b.append('\n');
				return true;
			}
		});

		return b.toString();
	}

	/**
	 * Gives the number of cells inside a retrieval result
	 * @param result Result to count
	 * @param measures Measure to take into account for cell counting (e.g. the leaf coordinate count)
	 * @return Number of cells in this result
	 */
	public static int computeSize(IIterableAggregatesRetrievalResult result, String... measures) {
		final int[] count = new int[] { 0 };
		// getMeasureIds throws for an unknown name. For a PointListRetrievalResult, passing no
		// name visits no point, so the size is 0.
		result.forEachPoint(result.getMeasureIds(measures), new IPointProcedure() {

			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				count[0]++;
				return true;
			}
		});

		return count[0];
	}
}
