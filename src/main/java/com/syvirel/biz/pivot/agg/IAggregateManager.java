package com.syvirel.biz.pivot.agg;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.pivot.agg.IAggregateStore;

/**
 * Store object for aggregate fields.
 * 
 *
 */
public interface IAggregateManager extends IAggregationBinding {

	/**
	 * @return The aggregator itself.
	 */
	IAggregateStore getAggregates();

	/**
	 * Allocate a new slot for an aggregate.
	 * 
	 * @return The allocated slot id.
	 */
	int allocate();

	/**
	 * Free an aggregate slot.
	 * 
	 * @param slot The slot to free.
	 */
	void free(int slot);

	/**
	 * Clear all aggregates tracked by this manager.
	 */
	void clear();

}
