package com.syvirel.biz.pivot.agg.impl;

import com.syvirel.biz.pivot.agg.IPointAggregateStore;

/**
 * Implementation of an {@link IPointAggregator} that group aggregations by line block
 * in order to accelerate aggregations.
 *
 */
public class BlockPointAggregator extends ASynchronousMappingPointAggregator {


	/** Size of block that can be written to memory */
	static final int BLOCK_THRESHOLD = 64;

	/**
	 * Array of pending copies.
	 * Replace by a Bloc(N) not struct in Java...
	 */
	protected int[] copy = new int[BLOCK_THRESHOLD << 1];
	/** Number of pending copies */
	protected int copyCount = 0;

	/**
	 * Array of pending aggregations.
	 * Replace by a Bloc(N) not struct in Java...
	 */
	protected int[] aggregation = new int[BLOCK_THRESHOLD << 1];
	/** Number of pending aggregations.*/
	protected int aggregationCount = 0;


	/**
	 * Constructor
	 * @param source aggregate storage
	 * @param wildcards list of point dimension to aggregate
	 */
	public BlockPointAggregator(IPointAggregateStore source, int[] wildcards) {
		super(source, wildcards);
	}

	/**
	 * Alternative constructor used by sub-classes
	 * @param source source aggregate storage
	 * @param destination destination aggregate storage
	 * @param wildcards list of point dimension to aggregate
	 */
	protected BlockPointAggregator(IPointAggregateStore source,
			ReducedPointAggregateStore destination, int[] wildcards) {
		super(source, destination, wildcards);
	}

	@Override
	public void copy(int sourceRow, int projectionRow) {

		// Flush before adding, so copy never holds more than BLOCK_THRESHOLD pairs.
		if(copyCount >= BLOCK_THRESHOLD){
			// First we make sure the aggregate store is big enough to handle all copies
			destination.ensureCapacity(destination.getPoints().size() + copyCount);
			// Then we copy all pending rows
			binding.copy(copy, copyCount);
			// And reset pending copies count back to 0
			copyCount = 0;
		}

		// Copy row in memory
		copy[copyCount << 1] = sourceRow;
		copy[(copyCount << 1) + 1] = projectionRow;

		copyCount++;
	}


	@Override
	public void aggregate(int row, int projectionRow, int projectionHash) {

		if(aggregationCount >= BLOCK_THRESHOLD){
			// Pending copies run before aggregations, so an aggregation never targets a
			// destination row whose copy is still buffered.
			if(copyCount > 0){
				// If there are copies, make sure they are executed first
				destination.ensureCapacity(destination.getPoints().size() + copyCount);
				binding.copy(copy, copyCount);
				copyCount = 0;
			}
			// Then aggregate
			binding.aggregate(aggregation, aggregationCount);
			aggregationCount = 0;
		}

		aggregation[aggregationCount << 1] = row;
		aggregation[(aggregationCount << 1) + 1] = projectionRow;

		aggregationCount++;
	}

	@Override
	public IPointAggregateStore complete() {
		// Aggregate the remaining rows
		if(copyCount > 0){
			// Same order as in aggregate: copies first, then aggregations. Counts are reset so the
			// aggregator can be reused after complete.
			destination.ensureCapacity(destination.getPoints().size() + copyCount);
			binding.copy(copy, copyCount);
			copyCount = 0;
		}

		if(aggregationCount > 0){
			binding.aggregate(aggregation, aggregationCount);
			aggregationCount = 0;
		}


		return destination;
	}

}
