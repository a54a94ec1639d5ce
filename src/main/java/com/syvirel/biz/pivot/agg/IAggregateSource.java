package com.syvirel.biz.pivot.agg;

import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;

/**
 * An object that can provide new {@link IAggregationBinding bindings} associated to a {@link IAggregateStore store}.
 *
 * 
 * @see IAggregateStore
 * @see IAggregationBinding
 */
public interface IAggregateSource {

	/**
	 * @return {@code true} if this source can provide a new binding for a specific store.
	 * @see #bindTo(IAggregateStore)
	 */
	boolean supportsBinding();

	/**
	 * Binds a {@link IAggregateStore store} with an {@link IAggregateManager aggregate source}.
	 * 
	 * @param store the store to bind
	 * 
	 * @return {@link IAggregateStore store} binding
	 * @throws UnsupportedOperationException if this source cannot provide new bounded stores
	 * 
	 * @see IAggregateStoreBinding
	 * @see IAggregateStore
	 * @see #supportsBinding()
	 */
	IAggregateStoreBinding bindTo(IAggregateStore store);
}
