package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.pivot.agg.IAggregateStore;

/**
 * Batch aggregator built directly from dictionaries and aggregate stores, which reads each source
 * point's coordinates in one call.
 */
public class BatchRowBasedPointAggregator extends BatchPointAggregator {

	/**
	 * Constructor
	 *
	 * @param sourcePoints source point index
	 * @param sourceAggregates source aggregates
	 * @param destinationPoints destination point index
	 * @param destinationAggregates destination aggregates
	 * @param wildcards list of point dimension to aggregate
	 */
	public BatchRowBasedPointAggregator(
			IFixedLengthIntegerArrayDictionary sourcePoints,
			IAggregateStore sourceAggregates,
			IFixedLengthIntegerArrayDictionary destinationPoints,
			IAggregateStore destinationAggregates,
			int[] wildcards) {
		// The source is wrapped as a PointAggregateStore and the destination as a
		// ReducedPointAggregateStore.
		super(new PointAggregateStore(sourcePoints, sourceAggregates),
				new ReducedPointAggregateStore(destinationPoints, destinationAggregates),
				wildcards);
	}

	@Override
	protected void transferPoints(IPointList sourcePoints,
			int[] coordinates,
			int[] rows,
			int count,
			int[][] points) {

		// For each aggregation
		for(int i = 0 ; i < count ; i++){

			// Row in the source dictionary
			final int pointRow = rows[i << 1];

			// One transferCoordinates call per row replaces one readCoordinate call per row and
			// coordinate.
			sourcePoints.transferCoordinates(pointRow, coordinates, points[i]);
		}
	}

}
