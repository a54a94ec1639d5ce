/*
 * Merges several partial aggregate results into one result with a single global row ID space and a
 * single measure ID space. The constructor keeps each non-empty part restricted to the requested
 * measures. For each kept part it records the part's starting offset, which is the sum of the
 * earlier parts' row upper bounds, and a table that maps global measure IDs to the part's own IDs.
 * Row-addressed calls find the owning part by binary search over the offsets, subtract its offset,
 * translate measure IDs and delegate. Iteration calls walk the parts in order and add the offset
 * back to every row ID they report. The results, offsets and measuresIds lists are parallel and
 * indexed by kept-part position.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.impl.TableArrayReader;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.trove.impl.QObjectIntMap;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cellset.IValueProcedure;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Aggregate retrieval result which stores several results 
 */
public class PartitionedAggregatesRetrievalResult implements IAggregatesRetrievalResult {

	/** Partial results */
	protected final List<IAggregatesRetrievalResult> results;
	/** Offset used to compute the aggregates rows IDs */
	protected final TIntArrayList offsets;
	/** Upper bound of rows IDs */
	protected final int rowIdUpperBound;
	/** Available measures */
	protected final TObjectIntMap<String> availableMeasures;
	/** Translators of measures IDs for each result */
	protected final List<int[]> measuresIds;
	/** Coordinates used to generate all the underlying results */
	protected final IScopeLocation scope;
	
	/**
	 * Constructor with location
	 * 
	 * @param partialResults retrieval results for each sub-query
	 * @param scope coordinates of the query
	 * @param measures measures requested during the query
	 */
	public PartitionedAggregatesRetrievalResult(List<IAggregatesRetrievalResult> partialResults, ILocation scope, Collection<String> measures) {
		// The scope's mapping comes from the first partial result, so partialResults must hold at
		// least one element; get(0) on an empty list throws.
		this(partialResults, new ScopeLocation(scope, partialResults.get(0).getHierarchicalMapping()), measures);
	}
	/**
	 * Constructor with IScopeLocation
	 * 
	 * @param partialResults retrieval results for each sub-query
	 * @param scope coordinates of the query
	 * @param measures measures requested during the query
	 */
	public PartitionedAggregatesRetrievalResult(List<IAggregatesRetrievalResult> partialResults, IScopeLocation scope, Collection<String> measures) {
		this.scope = scope;
		// Duplicates are removed through a HashSet, so global measure IDs follow the set's
		// iteration order, not the caller's order; for example ["a","b","a"] yields two measures.
		String[] measuresArray = new HashSet<String>(measures).toArray(new String[0]);

		int numMeasures = measuresArray.length;
		this.availableMeasures =
				(TObjectIntMap<String>) new QObjectIntMap(-1, numMeasures);
		// A measure's global ID is its position in measuresArray, and each part's translator is
		// indexed by that same position.
		for (int m = 0; m < numMeasures; m++)
			availableMeasures.put(measuresArray[m], m);
		
		List<IAggregatesRetrievalResult> results = new ArrayList<IAggregatesRetrievalResult>();
		TIntArrayList offsets = new TIntArrayList();
		List<int[]> measuresIds = new ArrayList<int[]>();
		int offset = 0;
		
		int numResults = partialResults.size();
		for (int i = 0; i < numResults; i++) {
			IAggregatesRetrievalResult result = partialResults.get(i);
			// Null and empty parts get no offset slot, so a part's index in results can differ
			// from its index in partialResults.
			if (result != null && !result.isEmpty()) {
				IAggregatesRetrievalResult restrictedResult = result.restrictToMeasures(measuresArray);
				results.add(restrictedResult);
				offsets.add(offset);
				// For example, kept parts with upper bounds 3 and 5 give offsets [0,3] and a total
				// bound of 8, and global row 4 is local row 1 of the second part.
				offset += restrictedResult.getRowIdUpperBound();
				// The translator holds one entry per position in measuresArray, giving that part's
				// own ID for the measure; translateMeasureIds treats a negative entry as absent.
				measuresIds.add(restrictedResult.getMeasureIds(measuresArray));
			}
		}
		
		this.results = results;
		this.offsets = offsets;
		this.measuresIds = measuresIds;
		// The global bound is the sum of the kept parts' bounds; with no kept parts it is 0 and
		// checkIndex rejects every row.
		this.rowIdUpperBound = offset;
	}

	/**
	 * Retrieve the position of a result in the list
	 * 
	 * @param row global row ID
	 * @return index of the result containing the row
	 */
	protected int getResultId(int row) {
		// Rejecting out-of-range rows first keeps the search result from pointing past the last
		// part or before the first.
		checkIndex(row);
		// Offsets are ascending and the first is 0. An exact hit means the row is the first row of
		// that part; a miss returns -(insertionPoint)-1.
		int pos = offsets.binarySearch(row);
		// -pos-2 is the index of the last offset below the row; with offsets [0,3], row 4 gives
		// pos -3, so part 1, while row 3 hits pos 1 directly.
		return pos < 0 ? -pos - 2 : pos;
	}
	
	protected void checkIndex(int row) {
		// The valid range is half-open: 0 inclusive, rowIdUpperBound exclusive.
		if (row >=0 && row < rowIdUpperBound)
			return;
		throw new IndexOutOfBoundsException(row + " [0," + rowIdUpperBound + "[");
	}
	
	/**
	 * Maps global measure IDs to the part's IDs and returns null as soon as any one is absent
	 * there. Callers then either skip the part (iteration, transform, reduce) or throw
	 * (transferValues).
	 */
	protected int[] translateMeasureIds(int resultId, int[] measures) {
		int[] measuresTranslator = measuresIds.get(resultId);
		int[] translatedMeasures = new int[measures.length];
		for (int m = 0, numMeasures = measures.length; m < numMeasures; m++) {
			int transId = measuresTranslator[measures[m]];
			if (transId < 0) {
				return null;
			}
			translatedMeasures[m] = transId;
		}

		return translatedMeasures;
	}
	
	@Override
	public IScopeLocation getScope() {
		return scope;
	}
	
	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		// Delegates to the first kept part, so it throws if the constructor kept none.
		return results.get(0).getHierarchicalMapping();
	}

	@Override
	public Set<String> getMeasures() {
		// The keys are the deduplicated measure names given to the constructor.
		return availableMeasures.keySet();
	}

	@Override
	public boolean isEmpty() {
		// This also returns true when no parts were kept.
		for (int i = 0, numResults = results.size(); i < numResults; i++) {
			if (!results.get(i).isEmpty()) return false;
		}
		return true;
	}

	@Override
	public int getMeasureId(String measure) {
		// getMeasureIds below treats a negative value from this lookup as an unknown measure.
		return availableMeasures.get(measure);
	}

	@Override
	public int[] getMeasureIds(String... measures) throws IllegalArgumentException {
		int numMeasures = measures.length;
		int[] measureIds = new int[numMeasures];
		for (int i = 0; i < numMeasures; i++) {
			String measure = measures[i];
			int mId =  getMeasureId(measure);
			if (mId < 0) {
				throw new IllegalArgumentException("Unknown measure " + measure);
			}
			measureIds[i] = mId;
		}
		return measureIds;
	}

	@Override
	public IArrayReader getColumn(int measureId) {
		return new TableArrayReader(this, measureId);
	}

	@Override
	public int getRow(ILocation location) {
		// Parts are scanned linearly in order. The first part that knows the location wins, and
		// its local row is shifted by that part's offset.
		for (int r = 0, numResults = results.size(); r < numResults; r++) {
			IAggregatesRetrievalResult result = results.get(r);
			int rowId = result.getRow(location);
			if (rowId >= 0)
				return rowId + offsets.getQuick(r);
		}
		// -1 means that no kept part holds the location.
		return -1;
	}

	@Override
	public IPointLocationReader getPoint(int rowId) {
		int resultId = getResultId(rowId);
		// The local row is the global row minus the owning part's offset.
		return results.get(resultId).getPoint(rowId - offsets.getQuick(resultId));
	}

	@Override
	public Object getCoordinate(int rowId, int hierarchyIndex, int levelIndex) {
		int resultId = getResultId(rowId);
		return results.get(resultId).getCoordinate(rowId - offsets.getQuick(resultId), hierarchyIndex, levelIndex);
	}

	@Override
	public void transferValues(int rowId, int[] measureIds, Object[] measureValues) {
		int resultId = getResultId(rowId);
		
		// Here a measure missing from the owning part is an error, whereas the iteration methods
		// silently skip such parts.
		int[] translatedMeasures = translateMeasureIds(resultId, measureIds);
		if (translatedMeasures == null) {
			throw new QuartetRuntimeException("Unknown measures " + Arrays.toString(measureIds));
		}
		results.get(resultId).transferValues(rowId - offsets.getQuick(resultId), translatedMeasures, measureValues);
	}

	@Override
	public IAggregatesRetrievalResult restrictToMeasures(String... selectedMeasures) {

		// A null or empty selection yields null rather than an empty result.
		if (selectedMeasures==null || selectedMeasures.length==0) {
			return null;
		}

		// Nothing to do if resulted measure set is the same
		if (selectedMeasures.length == availableMeasures.size()) {
			boolean hasSameMeasures = true;

			// Check if all measures still exist
			for (String measureName : selectedMeasures) {
				if (!availableMeasures.containsKey(measureName)) {
					hasSameMeasures = false;
					break;
				}
			}

			// Same measures: return current instance
			if (hasSameMeasures == true) {
				return this;
			}
		}

		// Restrict each measure subset
		int numResults = results.size();
		List<IAggregatesRetrievalResult> restrictedResults = new ArrayList<IAggregatesRetrievalResult>(numResults);
		for (int r = 0; r < numResults; r++) {
			// Each part is restricted here, and the constructor then restricts each again to the
			// deduplicated names and drops null or empty ones.
			restrictedResults.add(results.get(r).restrictToMeasures(selectedMeasures));
		}

		// The scope is kept as is, and offsets and measure IDs are recomputed from the restricted
		// parts.
		return new PartitionedAggregatesRetrievalResult(restrictedResults, scope, Arrays.asList(selectedMeasures));
	}

	@Override
	public IAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> selectedMeasures) {

		if (selectedMeasures!=null&& !selectedMeasures.isEmpty()) {

			// Member names are copied in the collection's iteration order and handed to the String
			// overload, which applies the same null, same-set and rebuild rules.
			String[] measureNames = new String[selectedMeasures.size()];

			int idx=0;
			for (IMeasureMember measure : selectedMeasures) {
				measureNames[idx++] = measure.getName();
			}

			return restrictToMeasures(measureNames);
		}
		return null;
	}			



	/**
	 * Expand the result along specified Hierarchies and Levels. 
	 * 
	 * @param hierarchies hierarchies of the result
	 * @param levelsToExpand levels to expand
	 * 
	 * @return An expanded iterable result
	 */
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, List<? extends ILevelInfo> levelsToExpand) {
		return ExpandedAggregatesRetrievalResult.expandResult(this, hierarchies, levelsToExpand, null);
	}

	/**
	 * @see expandResult(List<? extends IHierarchy>, List<? extends ILevelInfo>)
	 */
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope) {
		return expandResult(hierarchies, expandScope, null);
	}

	/**
	 * @see expandResult(List<? extends IHierarchy>, List<? extends ILevelInfo>)
	 */
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope, ILocationExpansionProcedure expansionProcedure) {
		return ExpandedAggregatesRetrievalResult.expandResult(this, hierarchies, expandScope, expansionProcedure);
	}

	@Override
	public int getRowIdUpperBound() {
		return rowIdUpperBound;
	}

	@Override
	public void forEachPoint(final IPointProcedure procedure) {
		// Parts run in list order, so rows arrive part by part. The outer loop ignores the
		// procedure's return value, so a false result does not keep later parts from running.
		for (int i = 0, numResults = results.size(); i < numResults; i++) {
			// The offset is captured as a final local so that each anonymous wrapper shifts rows
			// by its own part's offset.
			final int offset = offsets.getQuick(i);
			results.get(i).forEachPoint(new IPointProcedure() {
				@Override
				public boolean execute(IPointLocationReader pointReader, int rowId) {
					return procedure.execute(pointReader, offset + rowId);
				}
			});
		}
	}

	@Override
	public void forEachPoint(final int[] underlyingMeasures, final IPointProcedure procedure) {
		for (int i = 0, numResults = results.size(); i < numResults; i++) {
			final int offset = offsets.getQuick(i);
			// Parts lacking any requested measure are skipped entirely, and their rows are never
			// reported.
			int[] translatedMeasures = translateMeasureIds(i, underlyingMeasures);
			if (translatedMeasures != null) {
				results.get(i).forEachPoint(translatedMeasures, new IPointProcedure() {
					@Override
					public boolean execute(IPointLocationReader pointReader, int rowId) {
						return procedure.execute(pointReader, offset + rowId);
					}
				});
			}
		}
	}

	@Override
	public void forEachPoint(final int[] underlyingMeasures, final IValuesProcedure procedure) {
		for (int i = 0, numResults = results.size(); i < numResults; i++) {
			final int offset = offsets.getQuick(i);
			int[] translatedMeasures = translateMeasureIds(i, underlyingMeasures);
			if (translatedMeasures != null) {
				results.get(i).forEachPoint(translatedMeasures, new IValuesProcedure() {
                    // The counter lives in the per-part wrapper, so it restarts for each part.
                    int interruptionCheck = 0;
                    final int mask = 0xFF;

					@Override
					public boolean execute(IPointLocationReader pointReader, int rowId, IRecordReader record) {
						// With mask 0xFF the check fires when the low eight bits are all ones,
						// that is on the 255th, 511th and later rows, giving one check per 256
						// rows.
						if ((++interruptionCheck & mask) == mask){
                            InterruptionUtil.checkInterruption();
                        }
						return procedure.execute(pointReader, offset + rowId, record);
					}
				});
			}
		}
	}

	@Override
	public void forEachValue(final IValueProcedure procedure) {
		// This local copy is read by the anonymous procedure below.
		final TObjectIntMap<String> availableMeasures = this.availableMeasures;
		for (int i = 0, numResults = results.size(); i < numResults; i++) {
			final int offset = offsets.getQuick(i);
			results.get(i).forEachValue(new IValueProcedure() {
				@Override
				public boolean execute(IPointLocationReader pointReader, int rowId, String measure, int measureId) {
					// The part's own measure ID is replaced by the global ID looked up by name, so
					// callers always see IDs from this result's measure space.
					return procedure.execute(pointReader, offset + rowId, measure, availableMeasures.get(measure));
				}
			});
		}
	}

	@Override
	public IAggregatesRetrievalResult transform(IMeasureMember measure, int[] underlyingMeasures, ITransformProcedure procedure) {
		// Transform each part of the result then combine the parts
		int numResults = results.size();
        List<IAggregatesRetrievalResult> transformedResults = new ArrayList<IAggregatesRetrievalResult>(numResults);
		for (int r = 0; r < numResults; r++) {
			// Parts missing any underlying measure contribute nothing to the transformed result.
			int[] translatedMeasures = translateMeasureIds(r, underlyingMeasures);
			if (translatedMeasures != null) {
				transformedResults.add(results.get(r).transform(measure, translatedMeasures, procedure));
			}
		}

		// The combined result exposes only the transformed measure, and its offsets are recomputed
		// from the transformed parts' bounds.
		return new PartitionedAggregatesRetrievalResult(transformedResults, scope, Collections.singleton(measure.getName()));
	}
	
	public IAggregatesRetrievalResult reduce(ILocation reducedScope, IMeasureMember measure, int[] underlyingMeasures, IAggregationFunction aggregationFunction, ITransformProcedure transformProcedure) {
		// A single reduction procedure accumulates the points from every part, so the reduced
		// result covers all parts together.
		ResultTransformationReductionProcedure proc = new ResultTransformationReductionProcedure(getHierarchicalMapping(), reducedScope,
				aggregationFunction, transformProcedure.getTransformedType(), CancellationUtils.getCurrentInterruptor());
		
		// Wrapper procedure to avoid creating new instances for each result
		OffsetTransformProcedure offsetProc = new OffsetTransformProcedure(transformProcedure);
		for (int i = 0, numResults = results.size(); i < numResults; i++) {
			int[] translatedMeasures = translateMeasureIds(i, underlyingMeasures);
			if (translatedMeasures != null) {
				
				// Wrap to always supply the correct row ID
				offsetProc.setSourceOffset(offsets.getQuick(i));
				IAggregatesRetrievalResult result = results.get(i);
				// A fresh reader is attached for each part, but all of them share the same offset
				// wrapper.
				proc.setSourceReader(new TransformedReader(offsetProc));
				
				// Execute on selected measures
				result.forEachPoint(translatedMeasures, proc);
			}
		}
		// The reduced result is built only after every eligible part has been fed in.
		return proc.createReducedResult(measure);
	}	

	// IArrayReader
	@Override
	public boolean isNull(int row, int column) {
		int resultId = getResultId(row);
		int translatedRow = row - offsets.getQuick(resultId);
		// The column is translated through the part's table, and a negative entry means that part
		// lacks the measure.
		int translatedColumn = measuresIds.get(resultId)[column];
		// A measure absent from the owning part reads as null here and in read below.
		return translatedColumn < 0 ? true : results.get(resultId).isNull(translatedRow, translatedColumn);
	}

	@Override
	public Object read(int row, int column) {
		int resultId = getResultId(row);
		int translatedRow = row - offsets.getQuick(resultId);
		int translatedColumn = measuresIds.get(resultId)[column];
		return translatedColumn < 0 ? null : results.get(resultId).read(translatedRow, translatedColumn);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		int resultId = getResultId(row);
		return results.get(resultId).readBoolean(row - offsets.getQuick(resultId), measuresIds.get(resultId)[column]);
	}

	@Override
	public int readInt(int row, int column) {
		int resultId = getResultId(row);
		return results.get(resultId).readInt(row - offsets.getQuick(resultId), measuresIds.get(resultId)[column]);
	}

	@Override
	public long readLong(int row, int column) {
		int resultId = getResultId(row);
		return results.get(resultId).readLong(row - offsets.getQuick(resultId), measuresIds.get(resultId)[column]);
	}

	@Override
	public double readDouble(int row, int column) {
		int resultId = getResultId(row);
		return results.get(resultId).readDouble(row - offsets.getQuick(resultId), measuresIds.get(resultId)[column]);
	}

	@Override
	public float readFloat(int row, int column) {
		int resultId = getResultId(row);
		return results.get(resultId).readFloat(row - offsets.getQuick(resultId), measuresIds.get(resultId)[column]);
	}
	
	@Override
	public String toString() {
		return PointListRetrievalResult.toString(this);
	}

	/**
	 * Transform procedure which wraps another procedure to return the correct composite result when used to build partial aggregates
	 */
	protected static class OffsetTransformProcedure implements ITransformProcedure {

		protected final ITransformProcedure procedure;
		protected int sourceOffset;
		
		public OffsetTransformProcedure(ITransformProcedure procedure) {
			this.procedure = procedure;
		}
		
		public void setSourceOffset(int offset) {
			this.sourceOffset = offset;
		}		
		
		@Override
		public int getTransformedType() {
			return procedure.getTransformedType();
		}

		@Override
		public boolean transform(IPointLocationReader pointReader, int rowId, IRecordReader underlyingValues, IArrayWriter writer, int targetRowId) {
			// For example, with sourceOffset 3, local row 1 reaches the wrapped procedure as row
			// 4.
			return procedure.transform(pointReader, sourceOffset + rowId, underlyingValues, writer, targetRowId);
		}
	}
}
