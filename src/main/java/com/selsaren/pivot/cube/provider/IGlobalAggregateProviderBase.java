package com.selsaren.pivot.cube.provider;

import com.selsaren.store.part.IPartitioning;

/**
 * Base state of a provider split across partitions; the partitioning decides which partition each
 * contribution goes to.
 */
public interface IGlobalAggregateProviderBase extends IAggregateProviderBase {

	/**
	 * Return the {@link IPartitioning} used by this {@link IGlobalAggregateProviderBase}.
	 * @return The {@link IPartitioning}
	 */
	IPartitioning getPartitioning();
}
