package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IPointList;
import com.syvirel.biz.pivot.agg.IPointAggregateStore;

/**
 * Implementation of an {@link IPointAggregator} that group aggregations by line block
 * in order to accelerate aggregations.
 *
 */
public class BatchPointAggregator extends APointAggregator {


	/** Size of batched aggregations */
	protected static final int BATCH_SIZE = 512;

	/** Array of pending aggregations and copies */
	protected final int[] rows = new int[BATCH_SIZE << 1];

	/**
	 * Number of pending aggregations and copies.
	 */
	protected int count = 0;

	/** Points buffer */
	protected int[][] points;

	/** Copy buffer */
	protected int[] copy;

	/** Aggregation buffer */
	protected int[] aggregation;

	/**
	 * Constructor
	 * @param source aggregate storage
	 * @param wildcards list of point dimension to aggregate
	 */
	public BatchPointAggregator(IPointAggregateStore source, int[] wildcards) {
		super(source, wildcards);
	}

	/**
	 * Alternative constructor used by sub-classes
	 * @param source source aggregate storage
	 * @param destination destination aggregate storage
	 * @param wildcards list of point dimension to aggregate
	 */
	public BatchPointAggregator(IPointAggregateStore source, ReducedPointAggregateStore destination, int[] wildcards) {
		super(source, destination, wildcards);
	}

	@Override
	public void aggregateRow(int pointPosition, int row) {
		// Integer.MAX_VALUE is treated as an error code, not a row.
		assert row != Integer.MAX_VALUE; // Check for error code

		// Interleaved layout: even slot holds the source point position, odd slot holds the source
		// row.
		this.rows[count << 1] = pointPosition;
		this.rows[(count << 1) + 1] = row;
		this.count += 1;

		// Flushing at BATCH_SIZE keeps the writes inside rows, which holds exactly BATCH_SIZE
		// pairs.
		if(this.count >= BATCH_SIZE){
			flush();
		}
	}

	protected void flush(){

		final int[] rows = this.rows;
		final int count = this.count;

		final IFixedLengthIntegerArrayDictionary pointIndex = destination.pointIndex;
		final int pointLen = pointIndex.getPointLength();

		// Reusable buffers, reallocated when too small for the pending rows
		int[] copy = this.copy; // Row index to copy
		int[] aggregation = this.aggregation; // Row index to aggregate

		int[][] points = this.points; // Position of aggregates to inserts or aggregate

		// The buffers are sized to the current count. A first flush from complete with few rows
		// gets small buffers, which are reallocated on a later larger flush.
		if(points == null || points.length < count){
			copy = new int[count << 1];
			aggregation = new int[count << 1];
			points = new int[count][pointLen];
			this.copy = copy;
			this.aggregation = aggregation;
			this.points = points;
		}

		int copyCount = 0;
		int aggregationCount = 0;

		// Transfer points to an array
		transferPoints(sourcePoints, wildcards, rows, count, points);

		// Then we map these points into the output point dictionary
		for(int p = 0 ; p < count ; p++){
			// Aggregation to execute
			final int row = rows[(p << 1) + 1];

			final int[] point = points[p];

			// At that moment we don't need to transfer the point coordinates.
			// We only have to use the point index to aggregate this data
			final int currentSize = pointIndex.size();
			// The size is read before map, so a result >= currentSize means map has just inserted
			// this point.
			final int projectionRow = pointIndex.map(point);

			// If the point has just been added to the index
			if(projectionRow >= currentSize){
				// Schedule a copy in the aggregate store
				copy[copyCount << 1] = row;
				// Copy pairs: source row, then destination row.
				copy[(copyCount << 1) + 1] = projectionRow;
				copyCount++;

				// The index keeps the mapped point array, so a new one is needed for the next batches.
				points[p] = new int[pointLen];
			}else{
				aggregation[aggregationCount << 1] = row;
				aggregation[(aggregationCount << 1) + 1] = projectionRow;
				aggregationCount ++;
			}
		}

		// Capacity must cover every projectionRow, including points inserted in this batch, before
		// copy or aggregate writes them.
		destination.aggregates.ensureCapacity(pointIndex.size());

		// Copies run before aggregations. A point new in this batch is copied once, and its later
		// occurrences in the same batch aggregate into that row.
		if(copyCount > 0){
			binding.copy(copy, copyCount);
		}

		if(aggregationCount > 0){
			binding.aggregate(aggregation, aggregationCount);
		}

		// Reset only after both bindings have run.
		this.count = 0;
	}

	/**
	 * Transfer coordinates from the sourcePoints array into the given point array.
	 * @param sourcePoints source point list
	 * @param coordinates coordinates to transfer
	 * @param rows pending row pairs
	 * @param count number of pending row pairs
	 * @param points destination points
	 */
	protected void transferPoints(IPointList sourcePoints,
			int[] coordinates,
			int[] rows,
			int count,
			int[][] points) {

		// For each coordinate
		for(int j=0,numCoords=coordinates.length;j<numCoords;j++){

			// points[i][j] holds the coordinate at wildcard position j for pending pair i.
			final int c = coordinates[j];

			// For each aggregation
			for(int i = 0 ; i < count ; i++){
				// Row in the source dictionary
				final int pointRow = rows[i << 1];
				points[i][j] = sourcePoints.readCoordinate(pointRow, c);
			}
		}
	}

	@Override
	public IPointAggregateStore complete() {
		// Aggregate the remaining rows
		if(count > 0){
			// Remaining pairs below BATCH_SIZE are only applied here.
			flush();
		}
		return destination;
	}

}
