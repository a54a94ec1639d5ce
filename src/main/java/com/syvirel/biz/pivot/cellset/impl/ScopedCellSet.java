package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.SumFunction;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.impl.AWritableArray;
import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ColumnBoolean;
import com.selsaren.column.impl.SparseChunkedColumn;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.agg.impl.MultiAggregationBinding;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.IDirectCellSetWriter;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.fwk.IClone;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of an {@link IScopedCellSet cellset} that maintains a
 * representation of scopes.
 *
 * <p>Each scope keeps track of the aggregates it applies on. It is possible
 * to have a scope representing a range location. The bitmap representation
 * for such scope will have a bit to 1 for each point matched by the range location.
 *
 * <p>Measures are usually stored as columns in the cellset aggregate store.
 * However, certain measure implementations require a custom storage but still need
 * to be associated to a location. Such measures are "auxiliary" ({@link AAuxiliaryColumn})
 * and are stored separately in the cellset.
 *
 * @see IScopedCellSet
 */
public class ScopedCellSet extends AbstractCellSet implements IScopedCellSet, Externalizable {

	/** serialVersionUID */
	private static final long serialVersionUID = 6160883202194181046L;

	/**
	 * Standard write lock for the measures stored in the aggregates of this cellset.
	 * Aggregate updates must be sequential.
	 */
	protected final Lock aggregatesLock = new ReentrantLock();

	/**
	 * Write locks for the measures stored in the {@link #auxiliaryAggregates} of this cellset.
	 * Access to auxiliary aggregate store is sequential and specific to each column.
	 */
	protected final ConcurrentMap<String, Lock> auxiliaryAggregatesLock = new ConcurrentHashMap<String, Lock>();

	/**
	 * Dictionary of scopes and their correspondence with the aggregates
	 * they apply on, thread-safe.
	 */
	protected final ConcurrentMap<ILocation, IScope> scopes;

	/**
	 * Default constructor for serialization only.
	 * Specify an empty {@link IScopedCellSet cellset} without measures.
	 */
	public ScopedCellSet() {
		// readExternal replaces this empty store and fills the dictionary and scope map built
		// here.
		this(new AggregateStore(new IAggregatedMeasure<?, ?>[0], true));
	}

	/**
	 *
	 * Constructs a {@link IScopedCellSet cellset} with a uninitialized dictionary
	 * and a new {@link IAggregateStore aggregate store} that can hold aggregates
	 * of the given measures.
	 *
	 * @param measures the measures the aggregate store should be able to hold
	 */
	public ScopedCellSet(Collection<? extends IAggregatedMeasure<?, ?>> measures) {
		this(measures.toArray(new IAggregatedMeasure<?, ?>[measures.size()]));
	}

	/**
	 *
	 * Constructs a {@link IScopedCellSet cellset} with a uninitialized dictionary
	 * and a new {@link IAggregateStore aggregate store} that can hold aggregates
	 * of the given measures.
	 *
	 * @param measures the measures the aggregate store should be able to hold
	 */
	public ScopedCellSet(IAggregatedMeasure<?, ?>[] measures) {
		this(new AggregateStore(measures, true));
	}

	/**
	 *
	 * Constructs a {@link IScopedCellSet cellset} with a uninitialized dictionary
	 * and the given aggregate store.
	 *
	 * @param store the underlying aggregate store
	 *
	 * @see AbstractCellSet#AbstractCellSet(IAggregateStore)
	 */
	public ScopedCellSet(IAggregateStore store) {
		super(store);
		this.scopes = new ConcurrentHashMap<ILocation,IScope>();
	}

	/**
	 *
	 * Constructs a {@link IScopedCellSet cellset} with the given dictionary
	 * and the given aggregate store.
	 *
	 * @param dictionary the dictionary of the aggregates stored
	 * @param store the underlying aggregate store
	 *
	 * @see AbstractCellSet#AbstractCellSet(IWritableDictionary, IAggregateStore)
	 */
	public ScopedCellSet(IWritableDictionary<ILocation> dictionary, IAggregateStore store) {
		super(dictionary, store);
		this.scopes = new ConcurrentHashMap<ILocation, IScope>();
	}

	/**
	 *
	 * Constructs a {@link IScopedCellSet cellset} with the given dictionary
	 * and the given aggregate store, all the locations of the dictionary
	 * being added to the given scope.
	 *
	 * @param scopeLocation the scope all the locations of the dictionary belong to
	 * @param dictionary the dictionary of the aggregates stored
	 * @param store the underlying aggregate store
	 *
	 * @see AbstractCellSet#AbstractCellSet(IWritableDictionary, IAggregateStore)
	 */
	public ScopedCellSet(
			ILocation scopeLocation,
			IWritableDictionary<ILocation> dictionary,
			IAggregateStore store) {
		super(dictionary, store);

		this.scopes = new ConcurrentHashMap<ILocation, IScope>();

		// Add all aggregates in a range from 0 to dictionary.size()-1 to the scope
		final IScope scope = getOrCreateScope(scopeLocation);

		final int nbAggregates = dictionary.size();
		scope.ensureCapacity(nbAggregates);
		// The scope receives exactly the ids 0 to size-1. If scopeLocation is a point, a
		// dictionary with more than one location makes PointScope.add throw.
		for (int aggregateId = 0; aggregateId < nbAggregates; ++aggregateId) {
			final ILocation location = dictionary.read(aggregateId);

			// The assertion is only checked when assertions are enabled.
			assert LocationUtil.belongsToScope(scopeLocation, location)
			: "The location '" + location + "' does not belong to the scope '"
			+ scopeLocation + "'.";

			scope.add(aggregateId);
		}
	}

	/**
	 *
	 * Constructs a {@link IScopedCellSet cellset} with the given dictionary,
	 * scope map and aggregate store.
	 *
	 * @param scopes the scope map this cellset will be filled with
	 * @param locations the dictionary of the aggregates stored
	 * @param aggregates the underlying aggregate store
	 *
	 * @see AbstractCellSet#AbstractCellSet(IWritableDictionary, IAggregateStore)
	 */
	public ScopedCellSet(ConcurrentMap<ILocation, IScope> scopes, IWritableDictionary<ILocation> locations, IAggregateStore aggregates) {
		super(locations, aggregates);
		// The given map is kept by reference, so scopes later added through this cellset are
		// visible to every holder of that map.
		this.scopes = scopes;
	}

	/**
	 * Creates a {@link IScopedCellSet cellset} representing the given scopes and the
	 * given measures, filled from the given {@link ScopedCellSet cellset}.
	 *
	 * @param source an existing {@link ScopedCellSet cellset} aggregates are filled from
	 * @param locations the scopes this cellset will be filled with
	 * @param measures the measures this cellset will contains.
	 */
	public ScopedCellSet(
			IScopedCellSet source,
			Collection<ILocation> locations,
			Collection<? extends IMeasureMember> measures) {
		this(MeasuresUtil.getAggregatedMeasures(measures));

		// The type check can only come after the delegating constructor, since Java requires that
		// call first.
		if (!(source instanceof ScopedCellSet)){
			throw new IllegalArgumentException("The source must be a ScopedCellSet");
		}
		final ScopedCellSet sourceCellSet = (ScopedCellSet) source;

		final Set<String> measureNames = new HashSet<String>(measures.size());
		for (final IMeasureMember measure : measures) {
			measureNames.add(measure.getName());
		}

		final Map<ILocation, IScope> sourceScopes = sourceCellSet.scopes;
		final Map<ILocation, IScope> requestedScopes = new HashMap<ILocation, IScope>(locations.size());
		// Requested locations that have no scope in the source are skipped and produce no scope
		// here.
		for (final ILocation requestedLocation : locations) {
			final IScope scope = sourceScopes.get(requestedLocation);
			if (scope != null) {
				requestedScopes.put(requestedLocation, scope);
			}
		}

		// override is false, but the store is new, so every row is still copied on its first
		// write.
		merge(sourceCellSet,
				sourceCellSet.getAggregates(),
				requestedScopes,
				measureNames, false);
	}

	@Override
	protected ConcurrentMap<String, IColumn<?>> createAuxiliaryStore() {
		// getOrCreateAuxiliaryAggregate casts the auxiliary store to ConcurrentMap for
		// putIfAbsent, so this must stay concurrent.
		return new ConcurrentHashMap<String, IColumn<?>>();
	}

	/**
	 * Applies the procedure on each non-null cell of this cellset,
	 * for all the available measures.
	 */
	@Override
	public void forEachCell(ICellProcedure procedure) {
		final String[] availableMeasures = availableMeasures();
		final int nbLocations = locations.size();
		for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {
			final ILocation location = locations.read(aggregateId);
			for (int i = 0; i < availableMeasures.length; ++i) {
				// Get the measure name
				final String selectedMeasure = availableMeasures[i];
				// Read the cell value
				final Object selectedValue = readAggregate(aggregateId, selectedMeasure);
				// Null cells are skipped, and iteration stops as soon as the procedure returns
				// false.
				if (null != selectedValue && !procedure.execute(location, selectedMeasure, selectedValue)) {
					return;
				}
			}
		}
	}

	@Override
	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {
		final int nbLocations = locations.size();
		for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {
			final ILocation location = locations.read(aggregateId);
			for (String selectedMeasure : selectedMeasures) {
				// INFO : unlike the method above, there is no need to check the availability of the measure.
				// If the measure is not there, the readAggregate method will return null because the column is missing.

				// Get the cell content
				final Object selectedValue = readAggregate(aggregateId, selectedMeasure);
				if (null != selectedValue && !procedure.execute(location, selectedMeasure, selectedValue)) {
					return;
				}
			}
		}
	}

	@Override
	public Set<ILocation> getLocations() {
		final int nbLocations = locations.size();
		final Set<ILocation> locationSet = new HashSet<ILocation>(nbLocations);
		for (int i = 0; i < nbLocations; ++i) {
			locationSet.add(locations.read(i));
		}
		return locationSet;
	}

	/**
	 * Returns the number of locations in the filter bitmap associated to a scope
	 *
	 * @param scope the scope location
	 * @return the number of locations in the filter bitmap associated to a scope
	 */
	public int getLocationCount(final ILocation scope) {
		// An unknown scope counts as 0 locations.
		final IScope targetScope = this.scopes.get(scope);
		if (targetScope != null) {
			return targetScope.getLocationCount();
		} else {
			return 0;
		}
	}

	@Override
	public Object getCellValue(ILocation location, String measure) {
		// An unknown location has a negative position, and the int overload turns that into null.
		return getCellValue(locations.getPosition(location), measure);
	}

	@Override
	public Object getCellValue(final int rowId, final String measure) {
		if (rowId >= 0) {
			return readAggregate(rowId, measure);
		} else {
			return null;
		}
	}

	@Override
	public ILocation getLocation(final int rowId) {
		return (rowId >= 0 && rowId < locations.size())
		? locations.read(rowId)
				: null;
	}

	@Override
	public int getRowId(final ILocation location) {
		return locations.getPosition(location);
	}

	@Override
	public boolean isEmpty() {
		return null == locations || locations.size() == 0;
	}

	/**
	 * Ensures the capacity <code>capacity</code> on the aggregate store
	 * and auxiliary aggregates.
	 *
	 * @param capacity the requested capacity
	 */
	public void ensureCapacity(int capacity) {
		// Auxiliary columns that wrap the store grow the store again; standalone ones grow on
		// their own.
		aggregates.ensureCapacity(capacity);

		for (final IColumn<?> auxiliary : auxiliaryAggregates.values()) {
			auxiliary.ensureCapacity(capacity);
		}
	}

	@Override
	public String[] availableMeasures() {
		// Store and auxiliary names can overlap; the set keeps each once, and readAggregate reads
		// the auxiliary column.
		final Set<String> availableMeasures = new HashSet<String>(aggregates.getAvailableMeasures());

		for (final String measureName : auxiliaryAggregates.keySet()) {
			availableMeasures.add(measureName);
		}

		return availableMeasures.toArray(new String[availableMeasures.size()]);
	}

	/**
	 * Merges the {@link IScopedCellSet cellset} given into this one.
	 *
	 * @param cellSet a cellset with the same measures to merge in this one.
	 */
	public void merge(IScopedCellSet cellSet) {
		if (cellSet instanceof ScopedCellSet) {
			final ScopedCellSet sourceCellSet = (ScopedCellSet) cellSet;
			// No source store is passed, so every measure is read through getCellValue and written
			// by buffered writers rather than copied column to column.
			merge(sourceCellSet, null, sourceCellSet.scopes, getAvailableMeasures(sourceCellSet), true);
		} else {
			throw new UnsupportedOperationException(
					"Cannot merge with cellset of type " + cellSet.getClass());
		}
	}

	/**
	 * Merges the {@link IScopedCellSet cellset} given into this one,
	 * with all its scopes and measures.
	 *
	 * @param cellSet a cellset with measures different from the one of this cellset
	 */
	public void unsafeMerge(IScopedCellSet cellSet) {
		// Merges every scope and every measure of the source, discarding the previous values of
		// this cellset.
		unsafeMerge(cellSet, null, null, true);
	}

	/**
	 * Merges the {@link IScopedCellSet cellset} given into this one.
	 *
	 * <p>If scopes are not <code>null</code>, only those scopes, with
	 * the corresponding values will be copied, else all scopes will be copied.
	 * <p>If measures are not <code>null</code>, only those measures will be
	 * merged from the input cellset, otherwise, all its measures will be used.
	 *
	 * @param sourceCellSet the cellset to merge
	 * @param locations the scopes to copy
	 * @param measures the measures to use in the cellset
	 * @param override <code>true</code> to discard the previous values of this cellset
	 */
	public void unsafeMerge(IScopedCellSet sourceCellSet, Set<ILocation> locations, Set<String> measures, boolean override) {

		if (sourceCellSet instanceof ScopedCellSet){

			final ScopedCellSet sourceScopedCellSet = (ScopedCellSet) sourceCellSet;
			final IAggregateStore sourceStore = sourceScopedCellSet.getAggregates();

			Map<ILocation, IScope> sourceScopes;
			if (null != locations) {
				final Map<ILocation, IScope> tmpSourceScopes = sourceScopedCellSet.scopes;
				sourceScopes = new HashMap<ILocation, IScope>(locations.size());
				for (final ILocation locationScope : locations) {
					final IScope scope = tmpSourceScopes.get(locationScope);
					if (scope != null ) {
						sourceScopes.put(locationScope, scope);
					}
				}
			} else {
				sourceScopes = sourceScopedCellSet.scopes;
			}

			// When no measures are given, every measure available in the source, from its store or
			// its auxiliary columns, is merged.
			merge(sourceScopedCellSet, sourceStore, sourceScopes, measures != null ? measures : getAvailableMeasures(sourceScopedCellSet), override);
		}
		else {
			throw new UnsupportedOperationException(
					"Cannot merge with cellset of type " + sourceCellSet.getClass());
		}

	}

	/**
	 * Creates and instantiate an {@link IAggregateStore} able to merge
	 * in one call, the aggregated values of the <code>cellSets</code>.
	 * The map <code>availableMeasures</code> will be used to retrieve
	 * additional information about the measures, in order to deteremine
	 * whether or not new columns should be created.
	 *
	 * @param cellSets the list of cellsets that will be merged in one call
	 * @param availableMeasures the available measures in the target cube
	 * @return a generic {@link IAggregateStore}
	 */
	public static IAggregateStore createAggregateStoreForMerge(
			Collection<? extends IScopedCellSet> cellSets,
			Map<String, ? extends IMeasureMember> availableMeasures) {

		// The first definition found for a measure name is kept. Names unknown to the target cube
		// or not aggregated get no column.
		final Map<String, IAggregatedMeasure<?, ?>> primitiveMeasures = new HashMap<String, IAggregatedMeasure<?, ?>>();
		Iterator<? extends IScopedCellSet> iter = cellSets.iterator();
		while(iter.hasNext()){
			final IScopedCellSet cs = iter.next();

			final IAggregateStore aggregates = cs.getAggregates();
			for (final String measureName : aggregates.getAvailableMeasures()) {
				if (!primitiveMeasures.containsKey(measureName)) {
					final IMeasureMember measure = availableMeasures.get(measureName);
					if (null != measure && measure instanceof IAggregatedMeasure<?, ?>) {
						primitiveMeasures.put(measureName, (IAggregatedMeasure<?, ?>) measure);
					}
				}
			}
		}

		return new AggregateStore(primitiveMeasures.values().toArray(new IAggregatedMeasure<?, ?>[0]), true);

	}

	/**
	 * @param cellSet a cellset
	 * @return the measures available into the cellset.
	 */
	protected final static Set<String> getAvailableMeasures(final ICellSet cellSet) {
		final String[] measures = cellSet.availableMeasures();
		final int numMeasures = measures.length;
		final Set<String> measuresSet = new HashSet<String>(numMeasures);
		for (int i = 0; i < numMeasures; ++i) {
			measuresSet.add(measures[i]);
		}
		return measuresSet;
	}

	/**
	 * Merge a cellset into this one by combining aggregated measures and auxiliary
	 * columns.
	 *
	 * @param sourceCellSet the cellset to be merged
	 * @param sourceStore the aggregate store to be read into
	 * @param sourceScopes the scopes to merge, by scope location
	 * @param measures the set of measures to merge
	 * @param override <code>true</code> to discard the previous values of this cellset
	 */
	protected void merge(final ScopedCellSet sourceCellSet, final IAggregateStore sourceStore, final Map<ILocation, IScope> sourceScopes, final Set<String> measures, final boolean override){

		// A null source store gives capacity 0, so no row is copied or aggregated through
		// bindings.
		final int sourceStoreCapacity = sourceStore != null ? sourceStore.capacity() : 0;

		// Create the list of aux bindings
		final List<IAuxiliaryBinding> auxiliaryBindings = new ArrayList<>();
		// Create the list of extra measures
		final List<String> extraMeasures = new ArrayList<>();

		// The binding has to be built first because it fills auxiliaryBindings and extraMeasures,
		// which the loop below reads.
		final IAggregationBinding binding =
				createMergeBinding(sourceCellSet, sourceStore, measures, auxiliaryBindings, extraMeasures);

		final TIntSet writtenLocations = new TIntHashSet();

		// Add the locations of each source scope to the corresponding scope of this cellset
		for (Map.Entry<ILocation, IScope> scopeEntry : sourceScopes.entrySet()) {
			final IScope sourceScopeFilter = scopeEntry.getValue();

			final ILocation globalSourceScopeLocation = scopeEntry.getKey();

			final IScope targetScope = getOrCreateScope(globalSourceScopeLocation);

			// Create extra measure writers only for the scope to be merged
			THashMap<String, IBufferedCellSetWriter> extraWriters = new THashMap<String, IBufferedCellSetWriter>();
			for(String extraMeasure : extraMeasures){
				IBufferedCellSetWriter writer = new BufferedCellSetWriter<Object>(globalSourceScopeLocation, extraMeasure);
				extraWriters.put(extraMeasure, writer);
			}

			// For each aggregate contained in the filter bitmap
			sourceScopeFilter.forEachEntry(new IMatchProcedure() {
				@Override
				public boolean match(long rowId) {
					final int sourceRowId = (int) rowId;

					final ILocation location = sourceCellSet.getLocation(sourceRowId);
					// map adds the location when it is absent, giving it a row id in this
					// cellset's dictionary.
					final int aggregateId = locations.map(location);

					// Copy and aggregate values if the source has the aggregate,
					// only once per target location
					if (sourceRowId < sourceStoreCapacity && writtenLocations.add(aggregateId)) {

						final long sourceCount = sourceStore.count(sourceRowId);
						Boolean aggregate = null;
						if (sourceCount > 0) {
							// If the cellset is empty or if the target location is empty, do not take into account the previous results
							if(override || aggregates.capacity() <= aggregateId || aggregates.count(aggregateId) == 0){			
								// Copy the values
								ensureCapacity(aggregateId + 1);
								binding.copy(sourceRowId, aggregateId);
								aggregate = false;
							}else{
								// Aggregate new values with previous ones
								binding.aggregate(sourceRowId, aggregateId);
								aggregate = true;
							}
						}

						// Auxiliary bindings run for every newly written row, even when the source
						// count is not positive. Each binding decides through its own presence
						// test whether anything is transferred.
						for (final IAuxiliaryBinding auxBinding : auxiliaryBindings) {
							// A target row beyond the store capacity holds nothing yet, so it is
							// always copied, with override forced to true.
							if (override || aggregateId >= aggregates.capacity()) {
								ensureCapacity(aggregateId + 1);
								auxBinding.transferValue(true, sourceRowId, aggregateId, false);
							} else {
								// forceAggregate follows what the main binding just did for this
								// row. When the main binding did nothing because the source count
								// was not positive, it follows whether the target row already had
								// a count.
								auxBinding.transferValue(override, sourceRowId, aggregateId, aggregate != null ? aggregate : aggregates.count(aggregateId) > 0);
							}
						}
					}

					// Do the same for the extra measures

					// For each extra measure in this merge
					extraWriters.forEachEntry(
						new TObjectObjectProcedure<String, IBufferedCellSetWriter>() {
	
							@Override
							public boolean execute(String auxiliaryMeasure, IBufferedCellSetWriter writer) {
								final Object value = sourceCellSet.getCellValue(sourceRowId, auxiliaryMeasure);
								if (value != null) {
									writer.write(location, value);
								}
								return true;
							}
						}
					);

					// The row joins the target scope even when writtenLocations skipped the copy,
					// so a location keeps membership in every scope it had in the source.
					targetScope.ensureCapacity(aggregateId + 1);
					targetScope.add(aggregateId);
					return true;
				}
			});

			// Flush the extra measures written in this sequence
			extraWriters.forEachValue(new TObjectProcedure<IBufferedCellSetWriter>() {

				@Override
				public boolean execute(IBufferedCellSetWriter auxiliaryWriter) {
					auxiliaryWriter.flush();
					return true;
				}
			});
		}
	}

	/**
	 * Creates the binding that will be used to copy or aggregate the
	 * values of the cellset into this one, and fills the list of
	 * auxiliary binding for the auxiliary measures.
	 *
	 * @param sourceCellSet the cellset to merge
	 * @param sourceStore the aggregates store to use
	 * @param measures the set of measures to be merged
	 * @param auxiliaryBindings the auxiliary bindings
	 * @param extraMeasures the measures merged through buffered writers
	 *
	 * @return an {@link IAggregationBinding} binding to copy or aggregate the columns
	 * onto this {@link IScopedCellSet cellset}.
	 */
	protected IAggregationBinding createMergeBinding(
			final ScopedCellSet sourceCellSet,
			final IAggregateStore sourceStore,
			final Set<String> measures,
			final List<IAuxiliaryBinding> auxiliaryBindings,
			final List<String> extraMeasures) {

		final Set<String> sourceStoreMeasures = sourceStore != null ? sourceStore.getAvailableMeasures() : Collections.<String>emptySet();
		final Set<String> targetStoreMeasures = aggregates.getAvailableMeasures();

		Set<String> measuresToMerge;
		// The count column is always merged, because readAggregate exposes store values only where
		// count > 0. Merged values without their count would read as null.
		if(measures.contains("contributors.COUNT")){
			measuresToMerge = measures;
		} else {
			// If the count measure is not present, add it
			measuresToMerge = new HashSet<>(measures);
			measuresToMerge.add("contributors.COUNT");
		}

		final List<IAggregationBinding> mainBindings = new ArrayList<>();

		// Holds one bit per source column index already bound.
		final IBitmap boundSourceColumns = new Bitmap(Bitmap.computeTargetCapacity(sourceStoreMeasures.size()));

		for (String measureName : measuresToMerge) {

			if (targetStoreMeasures.contains(measureName)) {
				// If the measure is available in the target store

				if(sourceStore != null && !sourceCellSet.auxiliaryAggregates.containsKey(measureName)){
					// If the measure is not auxiliary in the source
					if (auxiliaryAggregates.containsKey(measureName)) {
						// If the measure is auxiliary in the target,
						// the source values are read from the sourceStore
						final AAuxiliaryColumn<?> targetAuxColumn = (AAuxiliaryColumn<?>) getOrCreateAuxiliaryAggregate(measureName);
						auxiliaryBindings.add(targetAuxColumn.bind(sourceStore));

					} else {
						final int sourceColumnIdx = sourceStore.getMeasureColumnIndex(measureName);
						// Only bind each source column once
						if(sourceColumnIdx >= 0 && !boundSourceColumns.get(sourceColumnIdx)){
							boundSourceColumns.set(sourceColumnIdx);
							final IColumn column = sourceStore.getColumn(sourceColumnIdx);
							final int targetColumnIdx = getAggregates().getMeasureColumnIndex(measureName);
							// Put the information into the binding
							final IAggregationBinding binding = getAggregates().bindAggregates(column, targetColumnIdx);
							mainBindings.add(binding);
						}
					}

				} else {

					// This branch covers measures that are auxiliary in the source, as well as a
					// null source store. With a null store, sourceStoreMeasures is empty, so every
					// measure ends up in extraMeasures and is copied cell by cell.
					if (sourceStoreMeasures.contains(measureName)) {
						// Else, get the auxiliary columns and add a binding
						final AAuxiliaryColumn<?> srcAuxColumn = (AAuxiliaryColumn<?>) sourceCellSet.auxiliaryAggregates.get(measureName);
						final AAuxiliaryColumn<?> targetAuxColumn = (AAuxiliaryColumn<?>) getOrCreateAuxiliaryAggregate(measureName);
						auxiliaryBindings.add(targetAuxColumn.bind(srcAuxColumn));
					} else {
						// The source store does not hold the measure
						// Add the extra measure to the list
						extraMeasures.add(measureName);
					}
				}
			} else {
				// Do not fail if a custom measure is unknown on the target side
				extraMeasures.add(measureName);
			}
		}

		return new MultiAggregationBinding(mainBindings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICellSet getPartialCellSet(Collection<ILocation> scopes, Collection<String> measures) {
		return new PartialCellSet(this, scopes, measures);
	}

	/**
	 * Write the aggregate row to this {@link IScopedCellSet cellset}
	 * by binding a new {@link IAggregationBinding}, and copying
	 * directly the values into this cellset.
	 *
	 * @param location the location
	 * @param aggregateRow an aggregate store with one row only
	 *
	 * @see #createDirectCellSetWriter(ILocation, IAggregateStore)
	 */
	public void writeDirect(final ILocation location, final IAggregateStore aggregateRow) {
		// Rows of this cellset hold points only; ranges are represented by scopes.
		if (location.isRange()) {
			throw new IllegalArgumentException("Cannot write the range location '" + location +
					"' on a writable cellset.");
		}
		// Map the location to its row in this cellset
		final int aggregateId = locations.map(location);
		writeDirect(aggregateId, aggregateRow);
	}

	/**
	 * Write the aggregate row to this {@link IScopedCellSet cellset}
	 * by binding a new {@link IAggregationBinding}, and copying
	 * directly the values into this cellset.
	 *
	 * @param aggregateId the row to write into
	 * @param aggregateRow an aggregate store with one row only
	 *
	 * @see #createDirectCellSetWriter(ILocation, IAggregateStore)
	 */
	public void writeDirect(final int aggregateId, final IAggregateStore aggregateRow) {
		//update the existing bitmap bound to the scope
		final ILocation location = locations.read(aggregateId);

		// The scope is keyed by the row's own location, so a point location yields a PointScope
		// holding just this row. aggregateId must be an existing dictionary row.
		final IScope scope = getOrCreateScope(location);

		// ensure the size on the scope, and add the location
		scope.ensureCapacity(aggregateId + 1);
		scope.add(aggregateId);

		aggregates.ensureCapacity(aggregateId + 1);
		final IAggregationBinding binding = aggregates.bindAggregates(aggregateRow);
		// Only row 0 of aggregateRow is copied.
		binding.copy(0, aggregateId);
	}

	/**
	 * Creates an {@link IDirectCellSetWriter} to populate directly
	 * the aggregate store of this cellset.
	 * <p>
	 * Values of the <code>aggregateStore</code> are copied into
	 * the aggregate store of this {@link IScopedCellSet cellset} only
	 * on the row corresponding to the written location.
	 *
	 * @param scope the scope
	 * @param aggregateStore the source aggregates of the scope
	 * @return an {@link IDirectCellSetWriter direct writer} on this cellset
	 */
	public IDirectCellSetWriter createDirectCellSetWriter(ILocation scope, IAggregateStore aggregateStore) {
		// The binding is built once per writer and reused for every write.
		return new DirectCellSetWriter(scope, aggregateStore, aggregates.bindAggregates(aggregateStore));
	}

	/**
	 * Creates an {@link IDirectCellSetWriter} to populate directly
	 * the aggregate store of this cellset. This method can be used
	 * when the {@link IAggregateStore} to copy is partially aggregated.
	 * <p>
	 * Values of the <code>aggregateStore</code> are copied into
	 * the aggregate store of this {@link IScopedCellSet cellset} only
	 * on the row corresponding to the written location.
	 *
	 * @param scope the scope
	 * @param aggregateStore the source aggregates of the scope
	 * @return an {@link IDirectCellSetWriter direct writer} on this cellset
	 */
	public IDirectCellSetWriter createDirectPartialCellSetWriter(ILocation scope, IAggregateStore aggregateStore) {
		return new DirectCellSetWriter(scope, aggregateStore, aggregates.partialBindAggregates(aggregateStore));
	}

	@Override
	public IBufferedCellSetWriter createBufferedCellSetWriter(final ILocation scope, final String measureName) {
		return new BufferedCellSetWriter<>(scope, measureName);
	}

	/**
	 * Iterates over the locations of the given scope in this {@link IScopedCellSet cellset}
	 * and applies the procedure on each of them.
	 *
	 * @param procedure procedure to execute on all the locations of the scope
	 * @param scope context of the query
	 */
	public void forEachLocation(final ILocationProcedure procedure, final ILocation scope) {
		try {
			final IScope scopeFilter = this.scopes.get(scope);
			if (scopeFilter != null) {
				// The scope is cloned under its monitor, the same one flushing writers hold while
				// adding. Iteration then runs on a snapshot unaffected by concurrent additions.
				final IScope cloned;
				synchronized (scopeFilter) {
					@SuppressWarnings("unchecked")
					final IScope temp = (IScope)scopeFilter.clone();
					cloned = temp;
				}
				cloned.forEachEntry(new IMatchProcedure() {
					@Override
					public boolean match(long row) {
						final int aggregateId = (int) row;
						final ILocation location = locations.read(aggregateId);
						return procedure.execute(location, aggregateId);
					}
				});
			}
		} catch (Throwable t) {
			// Errors from the procedure propagate unchanged, checked exceptions included, without
			// a wrapper.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows the given throwable as is, without wrapping checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the original throwable is
		// rethrown without being declared. The return type only lets callers write throw.
		throw (T) thrown;
	}

	/**
	 * Utility method for debugging purpose.
	 * Returns the string representation of this {@link ScopedCellSet cellset}.
	 * Not recommended for production usage as this method is not optimized and its
	 * output can potentially grow very large.
	 *
	 * @return the string representation of this cellset.
	 */
	@Override
	public String toString(){

		final StringBuilder sb = new StringBuilder();

		final String[] availableMeasures = availableMeasures();
		final int nbLocations = locations.size();
		for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {
			final ILocation location = locations.read(aggregateId);
			sb.append(location + " ");
			for (int i = 0; i < availableMeasures.length; i++) {
				final String selectedMeasure = availableMeasures[i];
				final Object selectedValue = readAggregate(aggregateId, selectedMeasure);
				sb.append(selectedMeasure + "=" + selectedValue + " , ");
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * An auxiliary column takes priority over a store column of the same name. Store values are
	 * returned only for rows below capacity with a positive count, so the count acts as the
	 * presence marker.
	 */
	@Override
	protected Object readAggregate(int position, String selectedMeasure) {

		if (position < 0) {
			return null;
		}

		// Get the auxiliary column
		final IColumn<?> auxiliaryColumn = this.auxiliaryAggregates.get(selectedMeasure);

		if (auxiliaryColumn != null) {

			return auxiliaryColumn.read(position);

		} else {

			// Otherwise the measure has to be in the store
			final IAggregateStore aggregatesStore = aggregates;
			final int columnIdx = aggregatesStore.getMeasureColumnIndex(selectedMeasure);

			if (columnIdx != -1 && position < aggregatesStore.capacity() && aggregatesStore.count(position) > 0L) {
				return aggregatesStore.read(position, columnIdx);
			} else {
				return null;
			}
		}
	}

	/**
	 * Method responsible for creating an {@link IScope} to add
	 * locations into.
	 * <p>If the location is a point, a {@link PointScope} will be returned
	 * <p>Else if the location is a range, a {@link RangeScope} will be returned.
	 *
	 * @param location the location to create the scope for
	 * @return a filter to scope locations
	 */
	protected IScope getOrCreateScope(final ILocation location) {
		// When two threads race, the one that loses putIfAbsent adopts the winner's scope, so all
		// writers of a scope share one filter.
		IScope scopeFilter = this.scopes.get(location);
		if (scopeFilter == null) {
			// Range locations get a bitmap scope, while point locations hold a single row id.
			scopeFilter = location.isRange()
				? new RangeScope()
				: new PointScope();

			final IScope conc = this.scopes.putIfAbsent(location, scopeFilter);

			if (conc != null) {
				scopeFilter = conc;
			}
		}

		return scopeFilter;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <T> IColumn<T> getOrCreateAuxiliaryAggregate(final String measure) {
		IColumn<T> auxiliary = (IColumn<T>) this.auxiliaryAggregates.get(measure);

		if (auxiliary == null) {
			final int columnIdx = aggregates.getMeasureColumnIndex(measure);
			if (columnIdx != -1) {
				// Use the aggregates' lock instead
				auxiliaryAggregatesLock.putIfAbsent(measure, aggregatesLock);
				// The count column gets the sign-preserving wrapper; other store columns get a
				// null-tracking wrapper.
				if ("contributors.COUNT".equals(measure)) {
					auxiliary = (IColumn) new AuxiliaryCountColumn(aggregates);
				} else {
					auxiliary = new AuxiliaryNullableColumn(aggregates, columnIdx);
				}

			} else {
				// A measure absent from the store gets a standalone sparse column, sized by the
				// store's chunk size, with its own lock.
				auxiliary = new SparseChunkedColumn(aggregates.getChunkSize(), true, null);
				// The auxiliary measure must have its own lock
				auxiliaryAggregatesLock.putIfAbsent(measure, new ReentrantLock());
			}

			// If another thread published a column first, that column is used and the one built
			// here is dropped. The lock entry is unaffected because putIfAbsent keeps the first
			// lock.
			final IColumn<T> conc = (IColumn<T>) ((ConcurrentMap) this.auxiliaryAggregates).putIfAbsent(measure, auxiliary);
			if (conc != null) {
				auxiliary = conc;
			}
		}
		return auxiliary;
	}

	/**
	 * Writer buffering the values of one measure written on the locations
	 * of a scope, and flushing them into the auxiliary column of the measure.
	 *
	 * @param <T> the type of the written values
	 */
	protected class BufferedCellSetWriter<T> implements IBufferedCellSetWriter {

		/** Number of buffered values after which a flush is attempted */
		public static final int FLUSH_LIMIT = 32;

		/** The scope of the written locations */
		protected final ILocation scope;

		/** The filter of the scope */
		protected final IScope scopeFilter;

		/** The written measure */
		protected final String measure;

		/** The buffered locations */
		protected final List<ILocation> locationCache = new ArrayList<>();

		/** The aggregate ids of the buffered locations, negative when not mapped yet */
		protected final TIntArrayList aggregateIdCache = new TIntArrayList();

		/** The buffered values */
		protected final List<T> valueCache = new ArrayList<>();

		/** Number of buffered locations not mapped in the dictionary yet */
		protected int toMapCount = 0;

		/** The largest buffered aggregate id */
		protected int maxAggregateId = -1;

		/**
		 * Creates a buffered writer.
		 *
		 * @param scope the scope of the written locations
		 * @param measure the written measure
		 */
		public BufferedCellSetWriter(ILocation scope, String measure) {
			this.measure = measure;
			this.scope = scope;
			this.scopeFilter = getOrCreateScope(scope);
		}

		@Override
		public void write(final ILocation location, final Object aggregateReference) {
			if (aggregateReference == null) {
				return;
			}

			assert LocationUtil.belongsToScope(scope, location)
			: "The location '" + location + "' does not belong to the scope '"
			+ scope + "'.";

			if (location.isRange()) {
				throw new QuartetRuntimeException("Cannot write to range location " + location);
			}

			// locationCache, aggregateIdCache and valueCache are parallel lists: entry i of each
			// describes the same written cell.
			locationCache.add(location);
			// getPosition does not add the location. Unknown locations get a negative id here and
			// are mapped in one batch under the dictionary monitor when flushing.
			final int aggregateId = locations.getPosition(location);
			aggregateIdCache.add(aggregateId);
			if (aggregateId < 0) {
				// The location will be mapped when flushing
				toMapCount++;
			}
			if (aggregateId > maxAggregateId) {
				maxAggregateId = aggregateId;
			}

			@SuppressWarnings("unchecked")
			final T aggregateValue = (T) aggregateReference;
			valueCache.add(aggregateValue);

			// A flush is attempted each time the buffer size reaches a multiple of 32 (32, 64,
			// 96...). When an attempt is skipped because the lock is busy, the buffer keeps
			// growing until the next multiple.
			if (valueCache.size() % FLUSH_LIMIT == 0) {
				doFlush(false);
			}
		}

		@Override
		public void flush() {
			doFlush(true);
		}

		/**
		 * Writes the buffered values into the auxiliary column.
		 *
		 * @param force <code>true</code> to wait for the column lock, <code>false</code>
		 * to skip the write if the lock is not available
		 */
		protected void doFlush(final boolean force) {
			if (valueCache.isEmpty()) {
				return;
			}

			// Map the locations that are not in the dictionary yet
			if (toMapCount > 0) {
				synchronized (locations) {
					// The loop may stop once every pending location is mapped. maxAggregateId
					// already covers the remaining entries because write tracked their
					// non-negative ids.
					for (int i = 0; i < aggregateIdCache.size() && toMapCount > 0; i++) {
						int aggId = aggregateIdCache.getQuick(i);
						if (aggId < 0) {
							aggId = locations.map(locationCache.get(i));
							aggregateIdCache.setQuick(i, aggId);
							toMapCount--;
						}
						if (aggId > maxAggregateId) {
							maxAggregateId = aggId;
						}
					}
				}
			}

			// Add the locations to the scope
			final IScope filter = scopeFilter;
			if (filter != null) {
				// Additions happen under the filter's monitor, the same one forEachLocation holds
				// while cloning, so the clone never sees a half-done batch.
				synchronized (filter) {
					filter.ensureCapacity(maxAggregateId + 1);
					final int numAggregates = aggregateIdCache.size();
					for (int i = 0; i < numAggregates; i++) {
						filter.add(aggregateIdCache.getQuick(i));
					}
				}
			}

			// Write the values
			final IColumn<T> column = getOrCreateAuxiliaryAggregate(measure);
			// getOrCreateAuxiliaryAggregate registers a lock for the measure before publishing its
			// column, so a lock exists here for columns created through it.
			final Lock lock = auxiliaryAggregatesLock.get(measure);
			// A forced flush waits for the lock. Otherwise tryLock both tests and acquires it, and
			// if the lock is busy the buffer is kept. The next attempt then happens at the next
			// multiple of FLUSH_LIMIT or on flush(). The scope adds above run again on that
			// attempt, which is harmless because adding an id already present leaves both scope
			// kinds unchanged.
			if (force || lock.tryLock()) {
				if (force) {
					lock.lock();
				}
				try {
					column.ensureCapacity(maxAggregateId + 1);
					final int numAggregates = aggregateIdCache.size();
					for (int i = 0; i < numAggregates; i++) {
						column.write(aggregateIdCache.getQuick(i), valueCache.get(i));
					}
				} finally {
					lock.unlock();
				}

				// The buffers are cleared only after the values reached the column. A skipped
				// write keeps every buffered entry, including the ids mapped above.
				locationCache.clear();
				aggregateIdCache.clear();
				valueCache.clear();
				toMapCount = 0;
				maxAggregateId = -1;
			}
		}
	}

	/**
	 * Writer copying directly the aggregates of a source store
	 * into the aggregate store of this cellset.
	 */
	protected class DirectCellSetWriter implements IDirectCellSetWriter {

		/** The scope location of the written locations */
		protected final ILocation scopeLocation;

		/** The filter of the scope */
		protected final IScope scope;

		/** The binding from the source aggregates to the aggregates of this cellset */
		protected final IAggregateStoreBinding binding;

		/**
		 * Creates a direct writer.
		 *
		 * @param scope the scope of the written locations
		 * @param sourceAggregates the source aggregates
		 * @param binding the binding from the source aggregates to this cellset
		 */
		public DirectCellSetWriter(ILocation scope, IAggregateStore sourceAggregates, IAggregateStoreBinding binding) {
			this.binding = binding;
			this.scopeLocation = scope;
			this.scope = getOrCreateScope(scope);
		}

		@Override
		public void write(final ILocation location, final int aggregateReference) {
			if (location.isRange()) {
				throw new IllegalArgumentException("Cannot write the range location '" + location +
						"' on a writable cellset.");
			}

			assert LocationUtil.belongsToScope(scopeLocation, location)
			: "The location '" + location + "' does not belong to the scope '"
			+ scopeLocation + "'.";

			// map adds the location if needed.
			final int aggregateId = locations.map(location);
			if (scope != null) {
				scope.ensureCapacity(aggregateId + 1);
				scope.add(aggregateId);
			}

			aggregates.ensureCapacity(aggregateId + 1);
			// aggregateReference is a row of the source aggregates bound at construction.
			binding.copy(aggregateReference, aggregateId);
		}
	}

	/**
	 * Locations filters that lets locations corresponding to the point values
	 * of a range location.
	 *
	 */
	public static interface IScope extends
	IClone<IScope>,
	Serializable
	{
		/**
		 * Adds a location to the filter bitmap.
		 * 
		 * @param index of aggregates that are aggregated from the source cube.
		 */
		public abstract void add(int index);

		/**
		 * Sets in the given bitmap the positions of the locations of this filter.
		 *
		 * @param bitmap the bitmap to contribute to
		 */
		public abstract void contributeTo(IBitmap bitmap);

		/**
		 * Returns the number of points contained in the filter.
		 * @return the number of points contained in the filter.
		 */
		public abstract int getLocationCount();

		/**
		 * Iterates on each bit set of this filter and allow processing for each element.
		 */
		public abstract void forEachEntry(IMatchProcedure procedure);

		/**
		 * Method to explicitly set the largest number of bits represented by this filter.
		 *
		 * @param capacity the total number of bits this filter may represent
		 */
		public abstract void ensureCapacity(int capacity);
	}

	/**
	 * Scope filter containing a bitmap representing all points contained in a range.
	 *
	 */
	public static class RangeScope implements IScope {

		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = -9126170585841104145L;

		/**
		 * The bitmap representation of the right location, switched on the values corresponding
		 * on the dictionary.
		 */
		private Bitmap bitmap;

		/**
		 * Builds an empty bitmap.
		 */
		public RangeScope(){
			bitmap = new Bitmap();
		}

		/**
		 * Builds a bitmap with all the positions from <code>from</code> (inclusive)
		 * to <code>to</code> (exclusive) set.
		 *
		 * @param from the first set position
		 * @param to the position after the last set one
		 */
		public RangeScope(int from, int to) {
			// For example, (2, 5) sets the bits 2, 3 and 4.
			this.bitmap = new Bitmap(Bitmap.computeTargetCapacity(to));
			for (int i = from; i < to; ++i) {
				bitmap.set(i);
			}
		}

		/**
		 * Clone holding a copy of the underlying bitmap.
		 */
		@Override
		public RangeScope clone()  {
			try {
				final RangeScope clone = (RangeScope) super.clone();
				// The bitmap is copied so the clone, used for iteration in forEachLocation, is not
				// changed by later adds.
				clone.bitmap = this.bitmap.clone();
				return clone;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}

		@Override
		public void add(final int index) {
			this.bitmap.set(index);
		}

		@Override
		public void contributeTo(final IBitmap bitmap) {
			this.bitmap.or(bitmap, bitmap);
		}

		@Override
		public int getLocationCount() {
			return this.bitmap.cardinality();
		}

		@Override
		public void forEachEntry(IMatchProcedure procedure) {
			this.bitmap.forEachBit(procedure);
		}

		@Override
		public void ensureCapacity(int capacity) {
			bitmap.ensureCapacity(Bitmap.computeTargetCapacity(capacity - 1L));
		}

	}

	/**
	 * Scope filter containing only one point location.
	 *
	 */
	protected static class PointScope implements IScope {

		private static final long serialVersionUID = 1L;

		/**
		 * The index of the location
		 */
		protected int index;

		/**
		 * Create an empty location.
		 */
		protected PointScope() {
			this(-1);
		}

		/**
		 * Creates a point location from the given value index.
		 *
		 * @param valueIndex a value index or -1 if no value.
		 */
		private PointScope(int valueIndex) {
			super();
			this.index = valueIndex;
		}

		@Override
		public void add(final int index) {
			// A point scope holds a single row id. Adding the id it already holds is accepted, and
			// any other id throws. An index of -1 means empty.
			if (this.index >= 0 && this.index != index) {
				throw new IllegalStateException(MessageUtil.formMessage("activepivot-queries", "EXC_POINT_SCOPE"));
			} else {
				this.index = index;
			}
		}

		@Override
		public void contributeTo(final IBitmap bitmap) {
			if (index >= 0) {
				bitmap.set(index);
			}
		}

		@Override
		public PointScope clone() {
			return new PointScope(this.index);
		}

		@Override
		public void forEachEntry(IMatchProcedure procedure) {
			if (index >= 0) {
				procedure.match(index);
			}
		}

		@Override
		public int getLocationCount() {
			return (index >= 0 ) ? 1 : 0;
		}

		@Override
		public void ensureCapacity(int capacity) {
			// do nothing
		}

	}

	/**
	 * Aggregate store wrapping a single column in a {@link IAggregateStore store aggregate}.
	 * It does not support aggregates update easily, the data in the store is not altered
	 * when a binding writing into this column is defined.
	 *
	 * See {@link AuxiliaryNullableColumn} and {@link AuxiliaryCountColumn} for more details
	 * about the difference between the implementation of this abstract class.
	 *
	 */
	protected static abstract class AAuxiliaryColumn<T> extends AWritableArray implements IColumn<T>, Serializable {

		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The parent aggregate store of this column.
		 */
		protected IAggregateStore store;

		/**
		 * The index of this column in the {@link IAggregateStore store}
		 */
		protected int columnIdx;

		/**
		 * Default constructor needed for serialization.
		 */
		public AAuxiliaryColumn() {
		}

		/**
		 *
		 * Creates an auxiliary column this aggregate store.
		 *
		 * @param store the parent store
		 * @param columnIdx the column index in this store
		 */
		public AAuxiliaryColumn(IAggregateStore store, int columnIdx) {
			this.store = store;
			this.columnIdx = columnIdx;
		}

		@Override
		public int ensureCapacity(int minimumLength) {
			// Growing this column grows the whole parent store, since it holds no storage of its
			// own.
			return store.ensureCapacity(minimumLength);
		}

		@Override
		public int growCapacity(int minimumLength) {
			// The capacity at least doubles. For example, capacity 100 and request 150 grows to
			// 200, while a request of 250 grows to 250.
			int length = getCapacity();

			if (length < minimumLength) {
				return ensureCapacity(Math.max(minimumLength, length << 1));
			}

			return length;
		}

		@Override
		public int getCapacity() {
			return store.capacity();
		}

		/**
		 * Creates an optimal {@link IAuxiliaryBinding auxiliary binding}
		 * given the type of the source aggregate column.
		 *
		 * @param source the aggregate column to bind
		 * @return the optimal binding considering the type of the source and target arrays
		 */
		public abstract IAuxiliaryBinding bind(AAuxiliaryColumn<?> source);

		/**
		 * Creates an optimal {@link IAuxiliaryBinding auxiliary binding}
		 * given the type of the source aggregate column.
		 *
		 * @param source the aggregate store to bind
		 * @return the optimal binding considering the type of the source and target arrays
		 */
		public abstract IAuxiliaryBinding bind(IAggregateStore source);

		public IMemoryStatistic getMemoryStatistic() {
			return null;
		}

	}

	/**
	 * Wrapper around a column in a {@link IAggregateStore store aggregate}.
	 * Provides a {@link #isNull(int)} method that checks
	 * whether or not an aggregate has been written.
	 *
	 */
	protected static class AuxiliaryNullableColumn<T> extends AAuxiliaryColumn<T> {

		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = 3L;

		/**
		 * The underlying column tracking for null values.
		 */
		protected ColumnBoolean isNotNull;

		/**
		 * Default constructor needed for serialization.
		 */
		public AuxiliaryNullableColumn() {
		}

		/**
		 *
		 * Creates an auxiliary column this aggregate store.
		 *
		 * @param store the parent store
		 * @param columnIdx the column index in this store
		 */
		public AuxiliaryNullableColumn(IAggregateStore store, int columnIdx) {
			super(store, columnIdx);
			// The chunk size falls back to 1024 when the store is not an AggregateStore.
			int chunkSize = store instanceof AggregateStore ? ((AggregateStore) store).getChunkSize() : 1024;
			isNotNull = new ColumnBoolean(chunkSize, true);
			isNotNull.ensureCapacity(store.capacity());
		}

		@Override
		public boolean isNull(int row) {
			return !isReadable(row);
		}

		@SuppressWarnings("unchecked")
		@Override
		public T read(int row) {
			if (isReadable(row)) {
				return (T) store.read(row, columnIdx);
			} else {
				return null;
			}
		}

		public boolean isReadable(int row) {
			ColumnBoolean isNotNull = this.isNotNull; // Sequential consistency on all accesses
			IAggregateStore store = this.store; // Sequential consistency on all accesses
			// A row is readable if it was written through this column or if the store holds a
			// positive count for it.
			return row < isNotNull.getCapacity() && isNotNull.readBoolean(row)
					|| row < store.capacity() && store.count(row) > 0;
		}

		@Override
		public void write(int row, Object data) {

			// Check values
			if (data == null) {
				throw new IllegalArgumentException("Cannot write null");
			}

			// Mark this position as not null
			this.isNotNull.writeBoolean(row, true);
			// Update the value
			store.write(row, columnIdx, data);
		}

		@Override
		public int ensureCapacity(int minimumLength) {
			// The flags and the store grow together, so every store row has a flag.
			isNotNull.ensureCapacity(minimumLength);
			return super.ensureCapacity(minimumLength);
		}

		@Override
		public IAuxiliaryBinding bind(AAuxiliaryColumn<?> source) {
			// The source must also be a nullable column, because the binding reads its store
			// column and its readability.
			final AuxiliaryNullableColumn<T> auxiliarySource = (AuxiliaryNullableColumn<T>) source;
			final IColumn column = auxiliarySource.store.getColumn(source.columnIdx);
			final IAggregationBinding binding = store.bindAggregates(column, columnIdx);
			return new AuxiliaryColumnBinding(binding, isNotNull) {

				@Override
				protected boolean shouldExecute(int fromRow, int toRow) {
					// Unreadable source rows leave the target untouched and its flag unset.
					return auxiliarySource.isReadable(fromRow);
				}
			};
		}

		@Override
		public IAuxiliaryBinding bind(final IAggregateStore sourceStore) {

			final int columnIdx = this.columnIdx;
			// The source column is matched by name, since its index can differ in the source
			// store.
			String columnName = store.getColumnName(columnIdx);
			IColumn column = sourceStore.getColumn(sourceStore.getColumnIndex(columnName));
			final IAggregationBinding binding = store.bindAggregates(column, columnIdx);

			return new AuxiliaryColumnBinding(binding, isNotNull) {

				@Override
				protected boolean shouldExecute(int fromRow, int toRow) {
					// Only source rows with a positive count are transferred.
					return sourceStore.count(fromRow) > 0;
				}
			};
		}
	}

	/**
	 * Aggregate store wrapping a single column in an {@link IAggregateStore store aggregate}
	 * containing the count of the row. The aggregate count are not written directly in the
	 * {@link IAggregateStore store aggregate} but this column will takes negative values for
	 * an unwritten row.
	 *
	 */
	protected static class AuxiliaryCountColumn extends AAuxiliaryColumn<Long> {

		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = 2L;

		/**
		 * Default constructor needed for serialization.
		 */
		public AuxiliaryCountColumn() {
		}

		/**
		 *
		 * Creates an auxiliary column on the count column of this aggregate store.
		 *
		 * @param store the parent store
		 */
		public AuxiliaryCountColumn(IAggregateStore store) {
			super(store, store.getCountColumnIndex());
		}

		@Override
		public boolean isNull(int row) {
			return readLong(row) == 0;
		}

		@Override
		public Long read(int row) {
			long count = readLong(row);
			// A zero count is reported as a missing cell rather than 0.
			return count != 0 ? count : null;
		}

		@Override
		public void write(int row, Object data) {
			writeLong(row, (Long) data);
		}

		@Override
		public long readLong(int row) {
			final IAggregateStore store = this.store; // Sequential consistency on all accesses
			long count = row < store.capacity() ? store.count(row) : 0;
			// Negative counts mark rows filled only through this column; the magnitude is the real
			// count.
			if(count < 0){
				return -count;
			}
			return count;
		}

		@Override
		public void writeLong(int row, long data) {
			final IAggregateStore store = this.store; // Sequential consistency on all accesses
			final int columnIdx = this.columnIdx;
			// The sign of the stored count is kept. A positive count stays positive, while a row
			// whose stored count is zero or negative is written negative. Checks of count > 0 on
			// the store, such as readAggregate's, therefore keep treating the row as having no
			// store values, while this column reports the magnitude.
			if(store.readLong(row, columnIdx) > 0){

				// positive stored count -> writing positive
				store.writeLong(row, columnIdx, data);
			} else {

				// otherwise -> writing negative
				store.writeLong(row, columnIdx, -data);
			}
		}

		@Override
		public void addLong(int row, long addedValue) {
			final IAggregateStore store = this.store; // Sequential consistency on all accesses
			final int columnIdx = this.columnIdx;
			final long storedValue = store.readLong(row, columnIdx);
			// For example, stored 4 plus 2 gives 6. Stored -3 plus 2 gives -5, which readLong
			// reports as 5. Stored 0 plus 2 gives -2.
			if(storedValue > 0){

				// positive stored count -> adding
				store.writeLong(row, columnIdx, storedValue + addedValue);
			} else{

				// otherwise -> subtracting, keeping the value negative
				store.writeLong(row, columnIdx, storedValue - addedValue);
			}

		}

		@Override
		public IAuxiliaryBinding bind(AAuxiliaryColumn<?> source) {
			return new AuxiliarySumBindingLong(source, this);
		}

		@Override
		public IAuxiliaryBinding bind(final IAggregateStore sourceStore) {
			return new AuxiliarySumBindingLong(sourceStore.getColumn(sourceStore.getCountColumnIndex()), this);
		}
	}

	/**
	 * Aggregation binding on an auxiliary column aware of the
	 * presence of a value on the target aggregate.
	 *
	 */
	protected static interface IAuxiliaryBinding extends IAggregationBinding {

		/**
		 * Transfers a value into the target aggregate, aggregating or copying depending
		 * on flag values.
		 *
		 * @param override <code>true</code> if the measure previous value of the measure has to be discarded
		 * @param sourceRowId the source row
		 * @param targetAggregateId the row in the target
		 * @param forceAggregate <code>true</code> if the {@link #aggregate(int, int)} should be called
		 */
		public abstract void transferValue(
				boolean override,
				int sourceRowId,
				int targetAggregateId,
				boolean forceAggregate);
	}

	/**
	 * Aggregation binding wrapping a {@link IAggregationBinding binding}
	 * and a {@link ColumnBoolean null filter}.
	 *
	 */
	protected static abstract class AuxiliaryColumnBinding implements IAuxiliaryBinding {

		/**
		 * The underlying aggregation binding
		 */
		protected final IAggregationBinding binding;

		/**
		 * The filter used to prevent the binding
		 * from aggregating onto a null value.
		 */
		protected final ColumnBoolean toNotNull;

		/**
		 * Creates an auxiliary binding.
		 *
		 * @param binding the aggregation binding
		 * @param toNotNull column of booleans that filters the null values
		 */
		public AuxiliaryColumnBinding(
				IAggregationBinding binding,
				ColumnBoolean toNotNull) {
			this.toNotNull = toNotNull;
			this.binding = binding;
		}

		/**
		 * Method defining if this copy or aggregate should be executed.
		 *
		 * @param fromRow the row to copy values from
		 * @param toRow the row to copy values into
		 * @return <code>true</code> if the binding <code>copy</code> or <code>aggregate</code>
		 * method should be executed
		 */
		protected abstract boolean shouldExecute(int fromRow, int toRow);

		@Override
		public void copy(int fromRow, int toRow) {
			if(shouldExecute(fromRow, toRow)){
				binding.copy(fromRow, toRow);
				toNotNull.writeBoolean(toRow, true);
			}
		}

		@Override
		public void copy(final int[] mapping, final int length) {
			final IAggregationBinding binding = this.binding;
			final ColumnBoolean toNotNull = this.toNotNull;
			for(int i = 0; i < length; i++){
				// mapping holds interleaved pairs, and length counts pairs. For example, {3, 7, 5,
				// 9} with length 2 means row 3 to 7 and row 5 to 9.
				int fromRow = mapping[i << 1];
				int toRow = mapping[(i << 1) + 1];
				if(shouldExecute(fromRow, toRow)){
					binding.copy(fromRow, toRow);
					toNotNull.writeBoolean(toRow, true);
				}
			}
		}

		@Override
		public void aggregate(int fromRow, int toRow) {
			if(shouldExecute(fromRow, toRow)){
				binding.aggregate(fromRow, toRow);
				toNotNull.writeBoolean(toRow, true);
			}
		}

		@Override
		public void aggregate(final int[] mapping, final int length) {
			final IAggregationBinding binding = this.binding;
			final ColumnBoolean toNotNull = this.toNotNull;
			for(int i = 0; i < length; i++){
				int fromRow = mapping[i << 1];
				int toRow = mapping[(i << 1) + 1];
				if(shouldExecute(fromRow, toRow)){
					binding.aggregate(fromRow, toRow);
					toNotNull.writeBoolean(toRow, true);
				}
			}
		}

		@Override
		public void transferValue(
				final boolean override,
				final int sourceRowId,
				final int targetAggregateId,
				final boolean forceAggregate) {

			// The value is aggregated only when not overriding and the target already holds a
			// value, either forced by the caller or flagged. Otherwise it is copied.
			boolean candidateForAggregation = forceAggregate || toNotNull.readBoolean(targetAggregateId);
			if(override || !candidateForAggregation){
				this.copy(sourceRowId, targetAggregateId);
			} else {
				this.aggregate(sourceRowId, targetAggregateId);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Sum binding on long values usable as an {@link IAuxiliaryBinding}.
	 *
	 */
	protected static class AuxiliarySumBindingLong extends SumFunction.SumBindingLong implements IAuxiliaryBinding {

		public AuxiliarySumBindingLong(IArrayReader from, IArrayWriter to) {
			super(from, to);
		}

		@Override
		public void transferValue(
				final boolean override,
				final int sourceRowId,
				final int targetAggregateId,
				final boolean forceAggregate) {
			//WARNING: as the binding is bound on the `to` store
			// it is not possible to check the value presence
			// or absence in the `from` store.
			// ie: `toNotNull` is irrelevant here

			if(override){
				copy(sourceRowId, targetAggregateId);
			} else {
				aggregate(sourceRowId, targetAggregateId);
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order must match readExternal: store, auxiliary map, scopes, then the
		// locations in row order.
		out.writeObject(aggregates);
		out.writeObject(auxiliaryAggregates);
		out.writeObject(scopes);
		final IDictionary<? extends ILocation> locations = this.locations;
		final int numLocations = locations.size();
		// Locations are written by row id so reading them back reproduces the same ids.
		out.writeInt(numLocations);
		for(int i = 0; i < numLocations; ++i) {
			LocationUtil.writeExternal(locations.read(i), out);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.aggregates = (IAggregateStore) in.readObject();
		this.auxiliaryAggregates.putAll((Map<? extends String, ? extends IColumn<?>>) in.readObject());
		// Register a lock for each auxiliary column read from the stream, as getOrCreateAuxiliaryAggregate does.
		for (final String measure : this.auxiliaryAggregates.keySet()) {
			final IColumn<?> column = this.auxiliaryAggregates.get(measure);
			auxiliaryAggregatesLock.putIfAbsent(measure,
					column instanceof AAuxiliaryColumn ? aggregatesLock : new ReentrantLock());
		}
		// Scopes are added to the map created by the constructor.
		this.scopes.putAll((Map<? extends ILocation, ? extends IScope>) in.readObject());
		final int numLocations = in.readInt();
		for(int i = 0; i < numLocations; ++i) {
			// The dictionary must be empty before reading, so that the i-th location read gets row
			// id i. That id matches the store rows and the scope bitmaps.
			locations.map(LocationUtil.readExternal(in));
		}
	}

}
