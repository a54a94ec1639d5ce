package com.syvirel.biz.pivot.aggfun;

import com.selsaren.agg.IAggregationBinding;

/**
 * A store binding also provide a list of
 * {@link IAggregationBinding bindings} retrieved when {@link #aggregate() aggregating} data into this binding.
 *
 * 
 * @see IAggregationBinding
 * @see IAggregateStore
 */
public interface IAggregateStoreBinding extends IAggregationBinding {

	/**
	 * @return the column bindings for this store binding
	 */
	IAggregationBinding[] getColumnBindings();
}
