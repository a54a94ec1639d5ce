package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.query.aggregates.IBufferedCellSetWriterFactory;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;

/**
 * Class used to store the result of a continuous query for a given measure.
 * <p>
 * This class handles the content of an already computed continuous query. It knows how to write its content into a cell set writer and how to
 * contribute its content to a post-processed retrieval.
 */
public class CachedAggregatesRetrievalResult implements ICachedAggregates {

	/** The id of the computing continuous query */
	protected final int computingQueryId;

	/** The measure whose values are cached */
	protected final IMeasureMember measure;

	/** The actual content of the cached result */
	protected final IInternalAggregatesRetrievalResult retrievalResult;

	/** Constructor. */
	public CachedAggregatesRetrievalResult(int computingQueryId, IInternalAggregatesRetrievalResult retrievalResult, IMeasureMember measure) {
		this.computingQueryId = computingQueryId;
		this.measure = measure;
		this.retrievalResult = retrievalResult;
	}

	/** {@inheritDoc} */
	@Override
	public int getComputingQueryId() {
		return computingQueryId;
	}

	public ILocation getLocation() {
		return retrievalResult.getScope();
	}

	@Override
	public IInternalAggregatesRetrievalResult combinePrimitives(
			IMeasureMember measure,
			IInternalAggregatesRetrievalResult toCombineWith) {
		// Only the cached measure contributes; for any other measure the argument is handed back
		// untouched, so it may still be null.
		if (measure.equals(this.measure)) {
			// An empty cache adds nothing, so the caller's accumulated result (possibly null) is
			// returned as is.
			if (retrievalResult.isEmpty()) {
				return toCombineWith;
			}
			if (toCombineWith == null) {
				// With nothing to merge into, the result of clonePrimitives is returned rather
				// than the cached instance itself.
				return retrievalResult.clonePrimitives();
			}
			else {
				// The caller's result is the merge target; the cached result is only the source
				// here.
				return toCombineWith.mergeByCopying(retrievalResult);
			}
		}
		// Else do nothing
		return toCombineWith;
	}

	@Override
	public void writeResult(IMeasureMember measure,
			IBufferedCellSetWriterFactory writerFactory) {
		final IBufferedCellSetWriter cellSetWriter = writerFactory.createBufferedCellSetWriter(getLocation(), measure);
		final int measureId = retrievalResult.getMeasureId(measure.getName());
		// Only the column of the requested measure is visited, and returning true keeps the
		// iteration going over every point.
		retrievalResult.forEachPoint(new int[] { measureId }, new IPointProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				cellSetWriter.write(pointReader, retrievalResult.read(rowId, measureId));
				return true;
			}
		});
	}

	@Override
	public void contributeToRetrieval(IPostProcessedMeasure<?> measure, ICompletablePostProcessedRetrievalResultWriter writer) {
		if (retrievalResult == null || retrievalResult.isEmpty()) {
			return;
		}
		int measureId = retrievalResult.getMeasureId(measure.getName());
		// Ignore measures that this result does not hold.
		if (measureId == -1) {
			return;
		}
		writer.contribute(this.retrievalResult);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " : " + retrievalResult.toString();
	}

	@Override
	public int getSize() {
		// The size is the row id upper bound of the underlying result, not a count of written
		// points.
		return retrievalResult.getRowIdUpperBound();
	}

}
