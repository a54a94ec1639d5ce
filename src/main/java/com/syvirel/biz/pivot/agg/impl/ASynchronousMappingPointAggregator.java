package com.syvirel.biz.pivot.agg.impl;

import com.syvirel.biz.pivot.agg.IPointAggregateStore;

/**
 * Base class of the aggregators that map each projected point into the destination as its row
 * comes: the first row of a projected point is copied, the next ones are aggregated.
 */
public abstract class ASynchronousMappingPointAggregator extends APointAggregator {

	/** The buffer of the projected point. */
	protected int[] projected;

	/**
	 * Builds an aggregator into a new destination.
	 *
	 * @param source the source points and aggregates
	 * @param wildcards the coordinates kept in the projected points
	 */
	public ASynchronousMappingPointAggregator(IPointAggregateStore source, int[] wildcards) {
		super(source, wildcards);
		// One slot per kept coordinate; the buffer is replaced whenever the dictionary keeps it.
		this.projected = new int[wildcards.length];
	}

	/**
	 * Builds an aggregator into a destination.
	 *
	 * @param source the source points and aggregates
	 * @param destination the projected points and their aggregates
	 * @param wildcards the coordinates kept in the projected points
	 */
	protected ASynchronousMappingPointAggregator(IPointAggregateStore source, ReducedPointAggregateStore destination, int[] wildcards) {
		super(source, destination, wildcards);
		// Same buffer sizing as the other constructor.
		this.projected = new int[wildcards.length];
	}

	@Override
	public void aggregateRow(int pointPosition, int row) {
		// Fills projected with the source point's coordinates at the wildcard positions.
		sourcePoints.transferCoordinates(pointPosition, wildcards, projected);
		// The size is read before mapping, so a returned row at or past it means map added the
		// point. For example, with 3 points, row 3 is new and row 1 already existed.
		final int currentSize = destination.pointIndex.size();
		final int projectionRow = destination.pointIndex.map(projected);
		// A new point's first row is copied; later rows of the same point are aggregated onto it.
		if (projectionRow >= currentSize) {
			// The dictionary keeps the buffer of a new point.
			projected = new int[wildcards.length];
			copy(row, projectionRow);
		} else {
			aggregate(row, projectionRow, projectionRow);
		}
	}

	/**
	 * Copies the aggregates of a source row into a new destination row.
	 *
	 * @param sourceRow the source row
	 * @param projectionRow the destination row
	 */
	public abstract void copy(int sourceRow, int projectionRow);

	/**
	 * Aggregates the aggregates of a source row into a destination row.
	 *
	 * @param row the source row
	 * @param projectionRow the destination row
	 * @param projectionHash the hash of the projected point
	 */
	public abstract void aggregate(int row, int projectionRow, int projectionHash);
}
