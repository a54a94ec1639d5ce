package com.selsaren.agg;

/**
 * Binds a source of values to a destination of aggregates: rows of the source are copied,
 * aggregated into, or removed from rows of the destination.
 * <p>
 * The mapping arrays hold pairs: source row at 2i, destination row at 2i+1. A source row that
 * holds no value leaves the destination row unchanged.
 */
public interface IAggregationBinding {

	/**
	 * The destination row takes the value of the source row, as if it held nothing before.
	 *
	 * @param from source row
	 * @param to destination row
	 */
	void copy(int from, int to);

	/**
	 * Copies each pair of the mapping.
	 *
	 * @param mapping pairs of source and destination rows
	 * @param length number of pairs
	 */
	void copy(int[] mapping, int length);

	/**
	 * Adds the value of the source row to the aggregate of the destination row.
	 *
	 * @param from source row
	 * @param to destination row
	 */
	void aggregate(int from, int to);

	/**
	 * Aggregates each pair of the mapping.
	 *
	 * @param mapping pairs of source and destination rows
	 * @param length number of pairs
	 */
	void aggregate(int[] mapping, int length);

	/**
	 * Removes the value of the source row from the aggregate of the destination row.
	 *
	 * @param from source row
	 * @param to destination row
	 */
	void disaggregate(int from, int to);

}
