package com.syvirel.biz.pivot.agg.impl;

import com.syvirel.biz.pivot.agg.IPointAggregateStore;

/**
 * Implementation of a point aggregator that perform aggregation operations
 * as soon as {@link #aggregateRow(int, int)} is called.
 *
 * In practice it is not the most efficient approach which is {@link BatchPointAggregator}.
 * However due to its simplicity it can be useful for debugging.
 *
 */
public class SynchronousPointAggregator extends ASynchronousMappingPointAggregator {


	/**
	 * Constructor
	 * @param source source aggregate storage
	 * @param wildcards list of point dimension to aggregate
	 */
	public SynchronousPointAggregator(IPointAggregateStore source, int[] wildcards) {
		super(source, wildcards);
	}

	/**
	 * Alternative constructor used by sub-classes
	 * @param source source aggregate storage
	 * @param destination destination aggregate storage
	 * @param wildcards list of point dimension to aggregate
	 */
	protected SynchronousPointAggregator(IPointAggregateStore source,
			ReducedPointAggregateStore destination, int[] wildcards) {
		super(source, destination, wildcards);
	}


	@Override
	public void copy(int sourceRow, int projectionRow) {
		// Capacity is grown one row at a time, before each copy writes projectionRow.
		destination.aggregates.ensureCapacity(projectionRow + 1);
		binding.copy(sourceRow, projectionRow);
	}


	@Override
	public void aggregate(int row, int projectionRow, int projectionHash) {
		// No capacity check: an aggregate targets a row that an earlier copy already created.
		binding.aggregate(row, projectionRow);
	}


	@Override
	public IPointAggregateStore complete() {
		// Nothing is buffered, so there is nothing to flush.
		return destination;
	}

}
