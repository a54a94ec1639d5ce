package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.column.IColumn;
import com.selsaren.dic.IWritableDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;

/**
 * A {@link ICompletablePostProcessedRetrievalResultWriter} implementation
 * which directly writes in a {@link PointListRetrievalResult}.
 */
class PostProcessedRetrievalResultWriter 
		implements ICompletablePostProcessedRetrievalResultWriter {
	
	/** Write measure */
	protected final IPostProcessedMeasure<?> measure;
	
	/** Retrieval result */
	protected final PointListRetrievalResult underlying;
	
	/** Result Column */
	protected IColumn<?> resultColumn;
	
	/**
	 * Constructor
	 * 
	 * @param underlying underlying retrieval result
	 * @param measure write measure
	 */
	public PostProcessedRetrievalResultWriter(PointListRetrievalResult underlying, IPostProcessedMeasure<?> measure) {
		// The column is created eagerly. Its capacity later shows whether values were written
		// directly.
		this.measure = measure;
		this.underlying = underlying;
		this.resultColumn = underlying.createResultColumn(measure);
	}
	
	@Override
	public IInternalAggregatesRetrievalResult complete() {
		
		// A null column means a contribute call already moved the values into the underlying
		// result.
		if (resultColumn != null) {
			underlying.addAdditionalMeasure(measure, resultColumn);
		}
		
		// There also may be values stored in the underlying result
		// (because of a contribute(), aggregate() or reduce() call)
		IWritableDictionary<String> underlyingMeasureNames = underlying.additionalMeasureNames;
		
		// If nothing registered the measure, an empty column is added so that the restricted
		// result still contains it.
		if (underlyingMeasureNames == null || underlyingMeasureNames.getPosition(measure.getName()) < 0) {
			// In the case no value has been contributed for the write measure,
			// We still need to register the column in the result. 
			// -> The column manipulated in 'this' is not the column registered in underlying,
			// and we have to add a new one ourself.
			underlying.addAdditionalMeasure(measure, underlying.createResultColumn(measure));
		}
		
		// The returned result exposes only the written measure.
		return underlying.restrictToAdditionalMeasure(measure);
	}

	@Override
	public IScopeLocation getScope() {
		return underlying.getScope();
	}
	
	@Override
	public int addPoint(ILocation location) {
		// Only single points can hold values. A range would map to many rows.
		if (location.isRange()) {
			throw new IllegalArgumentException("Cannot write a range location into an aggregates result: " + location);
		}
		
		// A negative row id means the location lies outside the scope.
		int rowId = underlying.mapLocation(location);
		
		if (rowId<0) {
			throw new QuartetRuntimeException("Cannot add the location to our result since it does not belong to its scope.\nScope="+underlying.getScope()+"\nLocation=" + location );
		}
		
		// Grows the column so the write at rowId stays in bounds. Columns that are already large
		// enough are left untouched.
		if (rowId >= resultColumn.getCapacity()) {
			resultColumn.growCapacity(rowId + 1);
		}
		
		return rowId;
	}
	
	@Override
	public IPointLocationReader getPoint(int rowId) {
		return underlying.getPoint(rowId);
	}

	@Override
	public void contribute(IIterableAggregatesRetrievalResult result) {
		// 2 results are considered compatible if their scopes are the same.
		if (result.getScope()!=underlying.getScope() && !result.getScope().equals(underlying.getScope())) {
			// The scopes compared by identity first, then by equals.
			throw new IllegalArgumentException("Cannot contribute a result with a different scope. Retrieval scope is " + underlying.getScope() + " while result scope is " + result.getScope());
		}
		
		// Measure set, however, _may_ be different.
		int measureId = result.getMeasureId(measure.getName());
		if (measureId < 0) {
			throw new IllegalArgumentException("Cannot contribute a result with a different measure. Retrieval mesure is " + measure + " while result measures are " + result.getMeasures());
		}
		
		if (resultColumn.getCapacity()>0) {
			// Since 'contribute' replaces the value of the underlying wrapper, having written stuff before is a strange behavior.
			throw new IllegalStateException("Some aggregates were already written");
		}

		if (underlying.containsSamePoints(result)) {
			// Underlying result already contains the required points : 
			// Check if the contributed result is based on the same points
			// this allows to simply retain the reference to the contributed
			// result column.
			this.resultColumn = (IColumn<?>) result.getColumn(measureId);
		} else {
			// We have to copy the result points and the result column.
			this.resultColumn = null;
			// The column was set to null just before this call, so complete() registers only the
			// copy made by the underlying result.
			underlying.addAdditionalMeasureFrom(result, measure);
		}
	}

	@Override
	public void contributeAll(List<? extends IIterableAggregatesRetrievalResult> results) {
		if (resultColumn.getCapacity()>0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		// The values go straight to the underlying result, so the local column is dropped and
		// complete() does not register it a second time.
		underlying.contributeAll(results, getWritingMeasure());
		this.resultColumn = null;
	}

	@Override
	public void transformAndContribute(
			IIterableAggregatesRetrievalResult result,
			int[] underlyingMeasures,
			ITransformProcedure procedure) {
	
		// An empty or null result is ignored. The original column is kept, so complete() registers
		// an empty column.
		if(result == null || result.isEmpty()) {
			return;
		}
		
		if (resultColumn.getCapacity()>0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		
		// Same scope rule as contribute.
		if (result.getScope() != (underlying.getScope()) && !result.getScope().equals(underlying.getScope())) {
			throw new IllegalArgumentException("Cannot contribute a result with a different scope. Retrieval scope is " + underlying.getScope() + " while result scope is " + result.getScope());
		}
		
		
		underlying.transformInto(result, underlyingMeasures, getWritingMeasure(), procedure);
		this.resultColumn = null;

	}

	@Override
	public void reduceAndContribute(IIterableAggregatesRetrievalResult result,
			int[] underlyingMeasures,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure) {
		
		if(result == null || result.isEmpty()) {
			return;
		}
		
		if (resultColumn.getCapacity()>0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		
		underlying.reduceInto(result, underlyingMeasures, getWritingMeasure(), aggregationFunction, transformProcedure);
		
		// As no data has been written in the wrapper, the data has been copied in the underlying
		// retrieval result: we no longer need the column stored in the wrapper for complete()
		resultColumn = null;
	}
	
	@Override
	public void aggregateAndContribute(IAggregationFunction aggregationFunction,
			List<? extends IIterableAggregatesRetrievalResult> results) {
		
		if(results == null || results.isEmpty()) {
			return;
		}
		
		if (resultColumn.getCapacity()>0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		
		underlying.aggregateInto(getWritingMeasure(), aggregationFunction, results);
		
		// As no data has been written in the wrapper, the data has been copied in the underlying
		// retrieval result: we no longer need the column stored in the wrapper for complete()
		resultColumn = null;
	}

	@Override
	public int getCapacity() {
		// Reports 0 once a contribution moved the values into the underlying result.
		return resultColumn != null ? resultColumn.getCapacity() : 0;
	}
	@Override
	public int ensureCapacity(int capacity) {
		return resultColumn != null ? resultColumn.ensureCapacity(capacity) : 0 ;
	}

	@Override
	public void write(ILocation location, Object value) {
		// Mapping the point also grows the column before the value is written.
		int rowId = addPoint(location);
		write(rowId, value);
	}
	/**
	 * Raw cast because the element type of the column is unknown here.
	 */
	@Override
	public void write(int position, Object value) {
		((IColumn) resultColumn).write(position, value);
	}
	@Override
	public void writeBoolean(int position, boolean value) {
		resultColumn.writeBoolean(position, value);
	}
	@Override
	public void writeInt(int position, int value) {
		resultColumn.writeInt(position, value);
	}
	@Override
	public void writeLong(int position, long value) {
		resultColumn.writeLong(position, value);
	}
	
	@Override
	public void writeDouble(int position, double value) {
		resultColumn.writeDouble(position, value);
	}
	
	@Override
	public void writeFloat(int position, float value) {
		resultColumn.writeFloat(position, value);
	}
	
	@Override
	public void addLong(int position, long addedValue) {
		resultColumn.addLong(position, addedValue);
	}
	
	@Override
	public void addInt(int position, int addedValue) {
		resultColumn.addInt(position, addedValue);
	}
	
	@Override
	public void addDouble(int position, double addedValue) {
		resultColumn.addDouble(position, addedValue);
	}
	@Override
	public void addFloat(int position, float addedValue) {
		resultColumn.addFloat(position, addedValue);
	}

	@Override
	public IMeasureMember getWritingMeasure() {
		return measure;
	}
}
