/*
 * Presents an underlying iterable aggregates result as if each of its points were expanded to
 * deeper levels of given hierarchies. Each iteration method builds a fresh
 * LocationExpandingIterator, points it at every underlying point in turn, and calls the caller's
 * procedure once per expanded point, passing the underlying row id unchanged. Column reads,
 * measure lookups and the hierarchical mapping are delegated to the underlying result, so those
 * row ids stay valid for reading values. transform and reduce build new results by walking the
 * expanded points. The static expandResult factories work out the expanded scope and the levels to
 * expand.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cellset.IValueProcedure;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ExpandedAggregatesRetrievalResult implements IIterableAggregatesRetrievalResult {

	/**
	 * This is the expanded scope returned by getScope, not the underlying result's scope, while
	 * getHierarchicalMapping still comes from the underlying.
	 */
	protected final IScopeLocation scope;
	protected final IIterableAggregatesRetrievalResult underlying;
	protected final List<? extends ILevelInfo> expandedLevels;
	protected final ILocationExpansionProcedure expansionProcedure;
	protected final List<? extends IHierarchy> hierarchies;
	
	public ExpandedAggregatesRetrievalResult(
			IScopeLocation scope,
			IIterableAggregatesRetrievalResult underlying,
			List<? extends ILevelInfo> expandedLevels,
			List<? extends IHierarchy> hierarchies,
			ILocationExpansionProcedure expansionProcedure) {
		super();
		this.scope = scope;
		this.underlying = underlying;
		this.expandedLevels = expandedLevels;
		this.hierarchies = hierarchies;
		this.expansionProcedure = expansionProcedure;
	}

	/**
	 * Each iteration gets its own iterator, because setUnderlying changes its state point by
	 * point; separate forEach calls therefore never share that state.
	 */
	protected LocationExpandingIterator createExpandingIterator() {
		return new LocationExpandingIterator(
				getScope(),
				getHierarchicalMapping(),
				expandedLevels,
				hierarchies,
				expansionProcedure);
	}
	
	@Override
	public IScopeLocation getScope() {
		return scope;
	}
	

	@Override
	public void forEachPoint(final IPointProcedure procedure) {
		final LocationExpandingIterator iterator = createExpandingIterator();

		// One underlying point can yield several expanded points, all reported with the same
		// rowId. For example, a point expanded to three child members makes three calls, each with
		// row 5. A false from the caller ends the inner loop and, by returning false, stops the
		// underlying iteration too.
		underlying.forEachPoint(new IPointProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				iterator.setUnderlying(pointReader);
				while (iterator.hasNext()) {
					IPointLocationReader expandedPoint = iterator.next();
					if (!procedure.execute(expandedPoint, rowId)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Override
	public void forEachPoint(int[] underlyingMeasures, final IPointProcedure procedure) {
		final LocationExpandingIterator iterator = createExpandingIterator();
		
		underlying.forEachPoint(underlyingMeasures, new IPointProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				iterator.setUnderlying(pointReader);
				while (iterator.hasNext()) {
					IPointLocationReader expandedPoint = iterator.next();
					if (!procedure.execute(expandedPoint, rowId)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/**
	 * The same values reader is passed for every expanded point of an underlying row, since the
	 * values belong to that row.
	 */
	@Override
	public void forEachPoint(int[] underlyingMeasures, final IValuesProcedure procedure) {
		final LocationExpandingIterator iterator = createExpandingIterator();
		
		underlying.forEachPoint(underlyingMeasures, new IValuesProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId, IRecordReader values) {
				iterator.setUnderlying(pointReader);
				while (iterator.hasNext()) {
					IPointLocationReader expandedPoint = iterator.next();
					if (!procedure.execute(expandedPoint, rowId, values)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	
	@Override
	public void forEachValue(final IValueProcedure procedure) {
		final LocationExpandingIterator iterator = createExpandingIterator();

		// The underlying result calls this once per measure value, so each expanded point is
		// reported once for each measure of its row.
		underlying.forEachValue(new IValueProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId, String measure, int measureId) {
				iterator.setUnderlying(pointReader);
				while (iterator.hasNext()) {
					IPointLocationReader expandedPoint = iterator.next();
					if (!procedure.execute(expandedPoint, rowId, measure, measureId)) {
						return false;
					}
				}
				return true;
			}
		});
	}
	
	public IAggregatesRetrievalResult transform(
			IMeasureMember measure,
			int[] underlyingMeasures,
			final ITransformProcedure procedure) {
		// The new result starts with no aggregated measures. Its point list gathers the distinct
		// expanded points, and one new column receives the transformed value of each point.
		PointListRetrievalResult result = new PointListRetrievalResult(scope, (IAggregatedMeasure[]) null);
		final IColumn<?> columnToWrite = result.createResultColumn(measure);
		final IPointLocationList pointsList = result.points;
		
		forEachPoint(underlyingMeasures, new AInterruptibleValuesProcedure() {
			/** Array used for points mapping */
			int[] buffer = pointsList.createMappingBuffer();

			// mapLocationInScope may keep the passed buffer as storage for a newly added point.
			// When FLAG_REUSABLE_BUFFER is clear the buffer is cloned, so the next mapping does
			// not overwrite a stored point; when the flag is set, the same buffer is reused.
			@Override
			protected boolean doExecute(
					IPointLocationReader pointReader,
					int rowId,
					IRecordReader values) {
				//Map to scope
				long posWithFlags = pointsList.mapLocationInScope(pointReader, buffer);
				// Flag set when the point was already present in the list
				if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER)) {
					// Buffer has been used to store a new point : allocate new buffer
					buffer = buffer.clone();
				}
				// The point position is unpacked from the flagged long. Capacity must be at least
				// position + 1, so position 7 needs room for 8 rows before transform writes into
				// it.
				int targetPoint = Bits.unpack2(posWithFlags);
				columnToWrite.growCapacity(targetPoint + 1);
				
				//Transform
				procedure.transform(pointReader, rowId, values, columnToWrite, targetPoint);
				
				return true;
			}
		});
		// The column is registered only after every expanded point has been written.
		result.addAdditionalMeasure(measure, columnToWrite);
		return result;
	}
	
	public IAggregatesRetrievalResult reduce(
			ILocation reducedLocation,
			IMeasureMember measure,
			int[] underlyingMeasures,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure) {
		// The reduced scope is built from reducedLocation with the underlying mapping. Expanded
		// points are then aggregated into it using aggregationFunction and the transform's output
		// type.
		IHierarchicalMapping mapping = getHierarchicalMapping();
		IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reducedLocation, mapping);
		ResultTransformationReductionProcedure proc =
				new ResultTransformationReductionProcedure(
						mapping,
						reducedScope, null,
						aggregationFunction,
						transformProcedure.getTransformedType(),
						CancellationUtils.getCurrentInterruptor()
				);
		// The source reader must be set before iteration starts, so that every value passes
		// through transformProcedure before it is aggregated.
		proc.setSourceReader(new TransformedReader(transformProcedure));
		forEachPoint(underlyingMeasures, proc);
		return proc.createReducedResult(measure);
	}

	/**
	 * The instance variants pass this result as the source, so expanding an already expanded
	 * result wraps it once more.
	 */
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, List<? extends ILevelInfo> levelsToExpand) {
		return expandResult(this, hierarchies, levelsToExpand, null);
	}
	
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope) {
		return expandResult(hierarchies, expandScope, null);
	}
	
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope, ILocationExpansionProcedure expansionProcedure) {
		return expandResult(this, hierarchies, expandScope, expansionProcedure);
	}
	
	public static IIterableAggregatesRetrievalResult expandResult(IIterableAggregatesRetrievalResult result, List<? extends IHierarchy> hierarchies, List<? extends ILevelInfo> levelsToExpand, ILocationExpansionProcedure expansionProcedure) {
		IScopeLocation scope = result.getScope();
		
		// The new scope is a range location over levelsToExpand, built on the current scope and
		// keeping its hierarchical mapping.
		IScopeLocation expScope = new ScopeLocation(LocationUtil.createRangeLocation(levelsToExpand, scope), scope.getHierarchicalMapping());
		return new ExpandedAggregatesRetrievalResult(expScope, result, levelsToExpand, hierarchies, expansionProcedure);
	}

	public static IIterableAggregatesRetrievalResult expandResult(IIterableAggregatesRetrievalResult result, List<? extends IHierarchy> hierarchies, ILocation expandScope, ILocationExpansionProcedure expansionProcedure) {
		IScopeLocation scope = result.getScope();
		
		List<ILevelInfo> levelsToExpand = new ArrayList<>();
		int numHierarchies = expandScope.getHierarchyCount();
		for (int h = 0; h < numHierarchies; ++h) {
			// Index h in a location counts only non-measure hierarchies, which is why it maps to
			// entry h + 1 in the hierarchies list.
			IHierarchy hier = hierarchies.get(h + 1); // Hierarchy 0 is measure hierarchy
			List<? extends ILevel> levels = hier.getLevels();
			// The levels added run from the current depth up to, but not including, the target
			// depth. For example, depth 1 against a target of 3 adds levels 1 and 2. If an empty
			// hierarchy would need expanding, the method returns null, and callers must handle
			// that. When the two depths are equal, nothing is added and emptiness is not checked.
			for (int l = scope.getLevelDepth(h); l < expandScope.getLevelDepth(h); ++l) {
				if (hier.isEmpty()) {
					return null;
				} else {
					levelsToExpand.add(levels.get(l).getLevelInfo());
				}
			}
		}
		
		// expandScope is reused directly if it is already a scope location; otherwise it is
		// wrapped with the current result's mapping.
		IScopeLocation expandResultScope = (expandScope instanceof IScopeLocation ? (IScopeLocation) expandScope : new ScopeLocation(expandScope, scope.getHierarchicalMapping()));
		return new ExpandedAggregatesRetrievalResult(expandResultScope, result, levelsToExpand, hierarchies, expansionProcedure);
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	///////////////     COLUMN RELATED METHODS         ////////////////////////
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isNull(int row, int column) {
		// Row ids given to procedures are underlying row ids, so delegating each read with the
		// same row returns that row's values.
		return underlying.isNull(row, column);
	}

	@Override
	public Object read(int row, int column) {
		return underlying.read(row, column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return underlying.readBoolean(row, column);
	}

	@Override
	public int readInt(int row, int column) {
		return underlying.readInt(row, column);
	}

	@Override
	public long readLong(int row, int column) {
		return underlying.readLong(row, column);
	}

	@Override
	public double readDouble(int row, int column) {
		return underlying.readDouble(row, column);
	}

	@Override
	public float readFloat(int row, int column) {
		return underlying.readFloat(row, column);
	}
	
	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return underlying.getHierarchicalMapping();
	}

	@Override
	public Set<String> getMeasures() {
		return underlying.getMeasures();
	}

	@Override
	public boolean isEmpty() {
		return underlying.isEmpty();
	}

	@Override
	public int getMeasureId(String measure) {
		return underlying.getMeasureId(measure);
	}

	@Override
	public int[] getMeasureIds(String... measures) throws IllegalArgumentException {
		return underlying.getMeasureIds(measures);
	}
	
	@Override
	public IArrayReader getColumn(int measureId) {
		return underlying.getColumn(measureId);
	}

	@Override
	public void transferValues(int rowId, int[] measureIds, Object[] measureValues) {
		underlying.transferValues(rowId, measureIds, measureValues);
	}
	
	@Override
	public IIterableAggregatesRetrievalResult restrictToMeasures(String... selectedMeasures) {
		// The restricted underlying result is wrapped again with the same scope, levels,
		// hierarchies and expansion procedure, so the expansion is kept.
		return new ExpandedAggregatesRetrievalResult(scope, underlying.restrictToMeasures(selectedMeasures), expandedLevels, hierarchies, expansionProcedure);
	}

	@Override
	public IIterableAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> selectedMeasures) {
		return new ExpandedAggregatesRetrievalResult(scope, underlying.restrictToMeasures(selectedMeasures), expandedLevels, hierarchies, expansionProcedure);
	}
	
	@Override
	public String toString() {
		return PointListRetrievalResult.toString(this);
	}
}
