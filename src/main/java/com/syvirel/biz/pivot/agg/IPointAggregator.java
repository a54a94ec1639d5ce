package com.syvirel.biz.pivot.agg;

/**
 * Dedicated interface for {@link IAggregator aggregators} that may contribute to elements.
 *
 * 
 */
public interface IPointAggregator {

	/**
	 * Add the contribution of a table row to the aggregate entry.
	 * 
	 * @param point The point id to which to contribute in the aggregator.
	 * @param row The input row id providing the contribution.
	 */
	void aggregateRow(int point, int row);

	/**
	 * @return The resulting aggregates and their location.
	 */
	IPointAggregateStore complete();
}
