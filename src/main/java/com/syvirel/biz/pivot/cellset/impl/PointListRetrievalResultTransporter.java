/*
 * Carries a point-list aggregates retrieval result in serializable form and rebuilds it on the
 * receiving side in global measure and location space. The constructor captures the result's
 * aggregate store, aggregated measure names, additional measure names and columns, scope, and a
 * transporter for its points; writeExternal and readExternal move these fields in one fixed order.
 * createResult first resolves the measures against the provider and builds an empty global
 * aggregate store. It then binds each local store column and each additional column to a new
 * target, and finally walks every local point, translates it to global coordinates and copies its
 * row. The global points dictionary, the store and the additional columns grow together as rows
 * are copied, so one global row id indexes all of them.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IChunkFactory;
import com.selsaren.column.IColumn;
import com.selsaren.column.impl.SparseChunkedColumn;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStoreBindingCompiler;
import com.selsaren.util.impl.SerializationUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationListTransporter;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResultTransporter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PointLocationList;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PointListRetrievalResultTransporter implements IAggregatesRetrievalResultTransporter {

	/** Aggregates */
	protected IAggregateStore aggregates;
	/** Aggregated measure names */
	protected Set<String> aggregateMeasureNames;
	/** Additional measure names */
	protected IWritableDictionary<String> additionalMeasureNames;
	/** Materialized Additional measure columns */
	protected List<IColumn<?>> additionalColumns;
	/** Scope */
	protected ILocation scope;
	/** Points */
	protected IPointLocationListTransporter pointsTransporter;
	
	/**
	 * For deserialization
	 */
	public PointListRetrievalResultTransporter() {}
	
	/**
	 * Constructor from underlying result.
	 * 
	 * @param result the underlying result.
	 */
	public PointListRetrievalResultTransporter(PointListRetrievalResult result) {
		// The fields are assigned from the result by reference, and the aggregated measure names
		// are the key set of the result's measure map.
		aggregates = result.aggregates;
		aggregateMeasureNames = result.aggregateMeasures.keySet();
		additionalMeasureNames = result.additionalMeasureNames;
		additionalColumns = result.additionalColumns;
		
		// Only the plain location of the scope is kept, and the point list is replaced by its own
		// transporter; these are what writeExternal writes.
		scope = result.scope.getScope();
		pointsTransporter = result.points.createTransporter();
	}

	public ILocation getScope() {
		return scope;
	}

	public IAggregateStore getAggregates() {
		return aggregates;
	}
	
	/**
	 * Throws a QuartetRuntimeException both when the provider has no such measure and when it has
	 * a non-aggregated one, because a null measure also fails the instanceof check.
	 */
	protected IAggregatedMeasure<?, ?> getAggregatedMeasure(IMeasuresProvider measuresProvider, String measureName) {
		final IMeasureMember measure = measuresProvider.getMeasure(measureName);
		if (!(measure instanceof IAggregatedMeasure<?, ?>)) {
			throw new QuartetRuntimeException("Unknown aggregated measure " + measureName + ". Found " + measure);
		}
		return (IAggregatedMeasure<?, ?>) measure;
	}
	
	/**
	 * Returns a fresh list of names in dictionary position order, from 0 to size minus one. With
	 * no names dictionary the list is empty rather than null.
	 */
	public List<String> getAdditionalMeasureNames() {
		List<String> names = new ArrayList<String>();
		if(additionalMeasureNames != null) {
			int n = additionalMeasureNames.size();
			for(int i = 0; i < n; i += 1) {
				names.add(additionalMeasureNames.read(i));
			}
		}
		return names;
	}
	
	/**
	 * The transporter cannot assume the measures still exist in the client measure provider,
	 * so we cannot convert the serialized list of additional measure names into a list of additional measures in the transporter constructor.
	 * 
	 * @return the list of additional measure restored from the names contained in the serialized transporter
	 */
	protected List<IMeasureMember> createAdditionalMeasuresList(IMeasuresProvider measuresProvider, String applicationId, boolean useApplicationMeasureNames) {
		// Stays null when no additional measure names were carried, and bindAdditionalMeasures
		// checks for that; an empty dictionary gives an empty list instead.
		List<IMeasureMember> additionalMeasures = null;
		
		if(additionalMeasureNames != null) {
			additionalMeasures = new ArrayList<>();
			final int numMeasures = additionalMeasureNames.size();
		
			for (int m = 0; m < numMeasures; ++m) {
				// The measure may have been renamed
				final String measureName = additionalMeasureNames.read(m);
				
				// With useApplicationMeasureNames the lookup uses the global name built from the
				// application id, but the error below still reports the carried local name.
				IMeasureMember measure = 
					measuresProvider.getMeasure(useApplicationMeasureNames ?
							MeasuresUtil.getGlobalMeasureName(measureName, applicationId) : measureName);
				
				if (measure==null) {
					throw new QuartetRuntimeException("Unknown measure " + measureName);
				}
	
				additionalMeasures.add(measure);
			}
		}
		
		return additionalMeasures;
	}
	
	@Override
	public PointListRetrievalResult createResult(String applicationId,
			IScopeLocation globalScope,
			IMeasuresProvider measuresProvider,
			boolean useApplicationMeasureNames,
			ILocationTranslator locationTranslator) {
		
		// Filled by createTranslatedAggregateStore and then read by createStoreBinding, so the two
		// calls must run in this order; the same map is handed to the returned result.
		Map<String, IAggregatedMeasure<?, ?>> globalAggregatedMeasures = new HashMap<>();
		
		final IAggregateStore globalStore = createTranslatedAggregateStore(measuresProvider, applicationId, useApplicationMeasureNames, globalAggregatedMeasures);
		final IAggregateStoreBinding storeBinding = createStoreBinding(globalStore, measuresProvider, applicationId, useApplicationMeasureNames, globalAggregatedMeasures);
		
		final List<IMeasureMember> globalAdditionalMeasures = new ArrayList<>();
		final List<IColumn<?>> srcColumns = new ArrayList<>();
		final List<IColumn<?>> globalAdditionalColumns = new ArrayList<>();
		final IWritableDictionary<String> globalAdditionalMeasureNames = new ChristmasDictionary<>(true);
		final List<IAggregationBinding> bindings = new ArrayList<>();
		
		// Fills the four parallel lists and the names dictionary so that index m refers to the
		// same additional measure in each, which the per-row copy loop below relies on.
		bindAdditionalMeasures(measuresProvider, applicationId, useApplicationMeasureNames, globalAdditionalMeasures, srcColumns, globalAdditionalColumns,
				globalAdditionalMeasureNames, bindings);
		
		// Build the global location list
		final IFixedLengthIntegerArrayDictionary globalPoints =
				new IntegerArrayDictionaryWithHash(globalScope.getWildcards().length, this.pointsTransporter.size());
		
		final int numGlobalAdditionalMeasures = globalAdditionalMeasures.size();
		// The cleansed scope is what the translator receives and what decides below whether the
		// result is a range; the raw globalScope is still used for coordinate extraction and the
		// point lists.
		final ILocation cleansedGlobalScope = globalScope.getCleansedLocation();
		// Local rows at or beyond this capacity have no stored aggregates and are skipped for the
		// store copy.
		final int localStoreCapacity = this.aggregates.capacity();
		
		// Each key of globalPoints holds one integer coordinate per wildcard of the global scope,
		// and the position a key gets becomes the global row id for the store and every additional
		// column.
		this.pointsTransporter.forEachLocation(new ILocationProcedure() {
			@Override
			public boolean execute(ILocation localLocation, int localRowId) {
				// The translation is injective, so the loop should run:
				// - exactly once if globalScope is an actual point
				// - zero or one time if globalScope is a range
				Collection<ILocation> globalLocations = locationTranslator.translateFromLocal(localLocation, cleansedGlobalScope);
				
				for (ILocation loc : globalLocations) {
					final int[] coords = LocationUtil.extractDictionarizedValues(globalScope, loc, true);
					final int globalRowId = globalPoints.map(coords);
					
					// A coordinate array not yet in the dictionary is appended at index size minus
					// one. For example, with two points already mapped, a new one gets 2 while
					// size becomes 3; any other index means the location was mapped before.
					if(globalRowId != globalPoints.size() - 1) {
						throw new QuartetRuntimeException("Two different local locations translated to the same global location: " + loc);
					}
					
					if(localRowId < localStoreCapacity) {
						// The global store is grown to hold the target row before copying; because
						// each new point takes the next row id, each step needs one more row than
						// the last.
						globalStore.ensureCapacity(globalRowId + 1);				
						// The compiled binding copies every bound column of the local row into the
						// global row in one call.
						storeBinding.copy(localRowId, globalRowId);
					}
					
					for (int m = 0; m < numGlobalAdditionalMeasures; ++m) {
						IColumn<?> srcColumn = srcColumns.get(m);
						// Each additional column is checked against its own capacity, since it may
						// hold fewer rows than the points list; rows it lacks are left unwritten
						// in the target column.
						if(localRowId < srcColumn.getCapacity()) {
							globalAdditionalColumns.get(m).ensureCapacity(globalRowId + 1);
							bindings.get(m).copy(localRowId, globalRowId);							
						}
					}
				}
				return true;
			}
		});
		
		// A range scope keeps every mapped global point through the dictionary, while a point
		// scope becomes a single-point list built from the scope alone.
		final IPointLocationList globalPointList = cleansedGlobalScope.isRange() ?
			new PointLocationList(globalScope, globalPoints) : new SinglePointLocationList(globalScope);
		
		return new PointListRetrievalResult(globalScope, globalPointList, globalStore, globalAggregatedMeasures, globalAdditionalMeasureNames, globalAdditionalMeasures, globalAdditionalColumns);
	}
	
	protected IAggregateStore createTranslatedAggregateStore(IMeasuresProvider measuresProvider, String  applicationId, boolean useApplicationMeasureNames, 
			Map<String, IAggregatedMeasure<?, ?>> globalAggregatedMeasures) {
		
		for(String localMeasureName : aggregateMeasureNames) {
			// Native measure: kept under both its local and its global name
			if (MeasuresUtil.isNativeMeasure(localMeasureName)) {
				// A native measure is registered twice, under its local name and under the global
				// name for the application, so the values list handed to the new store holds both.
				final IAggregatedMeasure<?, ?> localAgg = getAggregatedMeasure(measuresProvider, localMeasureName);
				globalAggregatedMeasures.put(localMeasureName, localAgg);

				final String globalNativeMeasureName = MeasuresUtil.getGlobalMeasureName(localMeasureName, applicationId);
				globalAggregatedMeasures.put(globalNativeMeasureName, getAggregatedMeasure(measuresProvider, globalNativeMeasureName));
			} else {
				// The measure may have been renamed. First translate the measure name to global space if necessary.
				if (useApplicationMeasureNames) {
					final String globalNativeMeasureName = MeasuresUtil.getGlobalMeasureName(localMeasureName, applicationId);
					final IAggregatedMeasure<?, ?> globalAgg = getAggregatedMeasure(measuresProvider, globalNativeMeasureName);
					
					globalAggregatedMeasures.put(globalNativeMeasureName, globalAgg);
				} else {
					IAggregatedMeasure<?, ?> agg = getAggregatedMeasure(measuresProvider, localMeasureName);				
					globalAggregatedMeasures.put(localMeasureName, agg);
				}
			}
		}
		
		// The measure list comes from the map's values in HashMap order, so columns are later
		// found by name rather than by position. Its chunk size matches the local store.
		final IAggregateStore globalStore =
			new AggregateStore(new ArrayList<>(globalAggregatedMeasures.values()), aggregates.getChunkSize(), true);
		
		return globalStore;
	}
	
	protected IAggregateStoreBinding createStoreBinding(IAggregateStore globalStore, IMeasuresProvider measuresProvider, String  applicationId, boolean useApplicationMeasureNames, 
			Map<String, IAggregatedMeasure<?, ?>> globalAggregatedMeasures) {
		
		// Indexed by target column in the global store, not by source column in the local one.
		final IAggregationBinding[] columnBindings = new IAggregationBinding[globalStore.getColumnCount()];
		
		for(String globalAggregatedMeasureName : globalAggregatedMeasures.keySet()) {
			// Each global key is mapped back to a local store name, whose column becomes the copy
			// source for the column the global store holds under that key.
			final String localName = MeasuresUtil.cleanseMeasureName(globalAggregatedMeasureName, useApplicationMeasureNames, applicationId);
			final int srcColumnIdx = aggregates.getMeasureColumnIndex(localName);
			
			final int targetColumnIdx = globalStore.getMeasureColumnIndex(globalAggregatedMeasureName);
			
			columnBindings[targetColumnIdx] = globalStore.bindAggregates(aggregates.getColumn(srcColumnIdx), targetColumnIdx);
		}
		
		// Add the COUNT if it has not already been added explicitly
		if(!globalAggregatedMeasures.keySet().contains("contributors.COUNT")) {
			int srcColumnIdx = aggregates.getCountColumnIndex();
			
			int targetColumnIdx = globalStore.getCountColumnIndex();
			
			columnBindings[targetColumnIdx] = globalStore.bindAggregates(aggregates.getColumn(srcColumnIdx), targetColumnIdx);			
		}
		
		return AggregateStoreBindingCompiler.getBinding(globalStore, columnBindings);
	}
	
	protected void bindAdditionalMeasures(
			IMeasuresProvider measuresProvider, 
			String applicationId,
			boolean useApplicationMeasureNames,
			List<IMeasureMember> globalAdditionalMeasures,
			List<IColumn<?>> srcColumns, 
			List<IColumn<?>> globalAdditionalColumns,
			IWritableDictionary<String> globalAdditionalMeasureNames,
			List<IAggregationBinding> bindings) {
		
		// Throws if any carried name no longer resolves in the provider.
		final List<IMeasureMember> sourceAdditionalMeasures = createAdditionalMeasuresList(measuresProvider, applicationId, useApplicationMeasureNames);
		
		if(sourceAdditionalMeasures != null && !sourceAdditionalMeasures.isEmpty()) {
			int numAdditionalMeasures = sourceAdditionalMeasures.size();
			for (int m = 0; m < numAdditionalMeasures; ++m) { // for each additional measure
				
				final IMeasureMember measure = sourceAdditionalMeasures.get(m);
				final String measureName = measure.getName();
				// Columns are matched to measures by position, so additionalColumns must list its
				// columns in the same order as additionalMeasureNames.
				final IColumn<?> srcColumn = additionalColumns.get(m);
				
				// The copy aggregation derived from the source column and the measure's data type
				// also serves as the chunk factory of the new target column.
				final IAggregation agg = PointListRetrievalResult.extractCopyAggregationFunction(srcColumn, measure.getDataType());
				
				final IColumn<?> column = createTranslatedMeasureResultColumn(agg);
				
				// Retained measure is added to the global list of additional measures
				globalAdditionalMeasures.add(measure);
				// The dictionary records the name reported by the resolved measure, not the
				// carried string used to look it up.
				globalAdditionalMeasureNames.map(measureName);
				
				srcColumns.add(srcColumn);
				globalAdditionalColumns.add(column);
				bindings.add(agg.bindAggregates(srcColumn, column));
			}
		}
		
	}
	
	protected IColumn<?> createTranslatedMeasureResultColumn(IChunkFactory chunkFactory) {
		// Returns a new empty sparse column on each call; createResult grows it with
		// ensureCapacity before writing each row.
		return new SparseChunkedColumn<>(chunkFactory, 64, true, null);
	}
	
	/**
	 * readExternal reads the fields back in exactly this order, so any change here must be
	 * mirrored there.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(pointsTransporter);		
		out.writeObject(aggregates);
		SerializationUtil.writeExternalCollection(out, aggregateMeasureNames);
		out.writeObject(additionalMeasureNames);
		SerializationUtil.writeExternalCollection(out, additionalColumns);
		LocationUtil.writeExternal(scope, out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pointsTransporter = (IPointLocationListTransporter) in.readObject();
		aggregates = (IAggregateStore) in.readObject();
		// The measure names come back as a HashSet and the columns as an ArrayList, whatever
		// collection types were written.
		aggregateMeasureNames = SerializationUtil.readExternalCollection(in, new HashSet<>());
		// A null names dictionary written by writeObject reads back as null, which
		// createAdditionalMeasuresList and getAdditionalMeasureNames both handle.
		additionalMeasureNames = (IWritableDictionary<String>) in.readObject();
		additionalColumns = SerializationUtil.readExternalCollection(in, new ArrayList<>());
		scope = LocationUtil.readExternal(in);
	}
}
