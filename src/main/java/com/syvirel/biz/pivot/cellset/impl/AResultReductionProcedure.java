package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.PointLocationList;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;

import java.util.Collections;

/**
 * Base class to implement a calculation-specific {@link IValuesProcedure}.
 * 
 *
 * @param <ReaderType> the type of source reader used by the current implementation of {@link AResultReductionProcedure}.
 */
public abstract class AResultReductionProcedure<ReaderType extends IArrayReader> implements IValuesProcedure {
	
	/** Pivot mapping buffer size */
	protected int[] buffer;
	
	/** Count the number of execute call */
	protected int count = 0;
	
	/** Trigger interruption check */
	protected final int mask = 0xFF;
	
	/** Interruption object */
	protected final IInterruptor interruptor;
	
	/** Target pointlocation index mapping. */
	protected final IPointLocationList pointList;
	
	/** Optimized {@link IAggregation} used to create bindings. */
	protected final IAggregation agg;
	
	/** Raw LMC {@link IColumn} into which aggregated values should be saved */
	protected final IColumn<?> resultColumn;
	
	/** {@link Bitmap} saving which {@link ILocation} is not null and written */
	protected final Bitmap resultBitmap;
	
	/** Reader which contains source LMC values */
	protected ReaderType sourceColumn;
	
	/** Binding used to copy or aggregate values, type-specific. */
	protected IAggregationBinding binding;
	
	/** Reduction {@link IPointListReductionFilter} applied on all points */
	protected IPointListReductionFilter filter;
	
	/**
	 * Constructor
	 * 
	 * @param reducedPointList Target reduced {@link IPointLocationList} in which 
	 *   the measure values are reduced/projected/aggregated.
	 * @param filter {@link IPointListReductionFilter} only accepting the source {@link ILocation}s 
	 *   that cover target {@link ILocation}s which should be calculated.
	 * @param aggregationFunction Reduction {@link IAggregationFunction} to be used to reduce the 
	 *   measure values during the post-processing.
	 * @param valueType the type of the reduced values
	 * @param interruptor the object used to check for interruption
	 */
	public AResultReductionProcedure(IPointLocationList reducedPointList, IPointListReductionFilter filter, IAggregationFunction aggregationFunction, int valueType, IInterruptor interruptor) {
		super();
		// save the interruptor
		this.interruptor = interruptor;
		this.filter = filter;
		// use the filtered list
		this.pointList = reducedPointList;
		// Execute may swap this array for a clone, so it is not final.
		this.buffer = reducedPointList.createMappingBuffer();
		// create the reduction aggregation and column
		this.agg = aggregationFunction.createAggregation("aggregationValues", valueType);
		// array types need vector allocation settings
		final IAllocationSettings allocationSettings = Types.isArray(valueType) ? Vectors.getDefaultAllocationSettings(Types.getContentType(valueType)) : null;
		// The column starts empty; execute grows it to fit each target row.
		this.resultColumn = new ChunkedColumn(agg, 64, true, allocationSettings);
		// create the result bitmap
		this.resultBitmap = new Bitmap();
	}

	/**
	 * Helper method to create the reduced {@link IPointLocationList} based on the target {@link ILocation}.
	 * 
	 * @param reducedLocation the target location
	 * @param mapping the hierarchical mapping of the cube
	 * @return a point list for a range location, a single point list otherwise
	 */
	protected static IPointLocationList createReducedPointList(final ILocation reducedLocation, final IHierarchicalMapping mapping){
		// create the intermediary point locations
		final IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reducedLocation, mapping);
		// A range location needs a dictionary of wildcard tuples, sized by the wildcard count. A
		// plain location maps to a single point.
		if(reducedScope.getCleansedLocation().isRange()){
			final int numWc = reducedScope.getWildcards().length;
			return new PointLocationList(reducedScope, new IntegerArrayDictionaryWithHash(numWc));
		}else{
			return new SinglePointLocationList(reducedScope);
		}
	}
	
	/**
	 * Set the source reader which contains values of source {@link IColumn}s and source {@link ILocation}.
	 * 
	 * @param sourceReader Source reader containing values positioned using the source {@link IPointLocationReader}.
	 */
	public void setSourceReader(ReaderType sourceReader){
		this.sourceColumn = sourceReader;
		// One of the two setters must be called before execute, which uses the binding. A later
		// call replaces the binding but keeps the result column and bitmap, so values from several
		// readers accumulate.
		this.binding =  agg.bindSource(sourceColumn, resultColumn);
	}
	
	/**
	 * Set the source reader which contains values of source {@link IColumn}s and aggregated target
	 * {@link ILocation}. Used for the parent lookup.
	 * 
	 * @param sourceReader Source reader containing values positioned using the source {@link IPointLocationReader}.
	 */
	public void setAggregatedSourceReader(ReaderType sourceReader){
		this.sourceColumn = sourceReader;
		// Same as setSourceReader, except the values come from already aggregated locations and
		// are bound as aggregates.
		this.binding =  agg.bindAggregates(sourceColumn, resultColumn);
	}
	
	// Custom pre execution hook; returning false skips the current value
	protected abstract boolean beforeExecution(final IPointLocationReader sourceLocationReader, final int lmcValueId, final IRecordReader lmcValues);
	
	@Override
	public boolean execute(final IPointLocationReader sourceLocationReader, final int lmcValueId, final IRecordReader lmcValues) {
		// check for interruption every so often
		// throttle the interruption check
		if((count++ & mask) == mask){
			interruptor.checkInterruption();
		}
		// check if the location index accept/cover the target location
		if(filter != null && !filter.accepts(sourceLocationReader)){
			// Rejected or skipped values return true, so the iteration continues.
			return true;
		}
		// custom pre execution code
		if(!beforeExecution(sourceLocationReader, lmcValueId, lmcValues)){
			return true;
		}
		// LMC rule: map the leaf to return the ILocation of the covering/matching upper point found in/through the index.
		final long pointId = pointList.mapCoveringLocation(sourceLocationReader, buffer);
		// Retrieve position
		final int rowId = Bits.unpack2(pointId);
		// if the location do not yet have a value 
		// note: Use the Bitmap to always aggregate all values for the same location.
		if(!this.resultBitmap.get(rowId)){
			// if the mapping buffer should not be reused
			if(!Bits.isSet(pointId, IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER)){
				// This only happens on the first write of a row. Later values for the same row are
				// aggregated and never clone the buffer.
				buffer = buffer.clone();
			}
			
			// resize reduced result column if needed to hold target LMC value row. 
			if(rowId >= resultColumn.getCapacity()){
				// The bitmap is resized to the column's actual capacity, which may be larger than
				// rowId + 1, so the two stay aligned.
				resultColumn.growCapacity(rowId + 1);
				this.resultBitmap.ensureCapacity(resultColumn.getCapacity());
			}
			// COPY: raw leaf measure value to it's target reduced location.
			this.binding.copy(lmcValueId, rowId);
			// mark the target leaf as written.
			this.resultBitmap.set(rowId);
		} else{
			// AGGREGATE: aggregate source LMC value onto target aggregation position.
			this.binding.aggregate(lmcValueId, rowId);
		}
		// Always true; this procedure never stops the iteration itself.
		return true;
	}
	
	/**
	 * Creates a {@link PointListRetrievalResult} containing the reduced column and the corresponding {@link IMeasureMember}.
	 * 
	 * @param measure Reduced {@link IMeasureMember} to be used to calculate the kpi.
	 * @return a {@link PointListRetrievalResult} storing the reduced column.
	 */
	public PointListRetrievalResult createReducedResult(IMeasureMember measure){
		// This holds a single measure name, in step with the single measure and single column
		// lists passed below.
		final IWritableDictionary<String> ppNameDic = new ChristmasDictionary<>(true);
		ppNameDic.map(measure.getName());
		return new PointListRetrievalResult(
				pointList.getScope(),
				pointList,
				EmptyAggregateStore.INSTANCE,
				Collections.emptyMap(), 
				ppNameDic,
				Collections.<IMeasureMember>singletonList(measure), 
				Collections.<IColumn<?>>singletonList(this.resultColumn));
	}
	
    /**
     * @return the final reduced column. Should only be called after processing the whole source columns.
     */
    public IColumn<?> getReducedColumn() {
    	// This returns the live column, which later execute calls still modify.
    	return this.resultColumn;
    }

}
