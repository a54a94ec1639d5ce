package com.selsaren.multiversion.squash;

import com.selsaren.pool.IMixedWorkloadPool;

/**
 * A Squashable AggregateProvider partition version is a special IAggregateProvider version type.
 * In order to enforce strict version copies in a squash view, we adopt a COW strategy.
 * We use a pointer in the AggregateProviderPartition that is then used to access the versions of the
 * Sorted Queues, SegmentShards, AggregateStores and AggregateStoreBindings of this partition.
 */
public interface ISquashableAggregateProviderPartitionVersion
		extends ISquashableVersion<ISquashableAggregateProviderPartitionVersion>, IDiscardableVersion {

	/**
	 * @return The underlying {@link ISquashableAggregateProviderVersion}
	 */
	ISquashableAggregateProviderVersion getUnderlying();

	/**
	 * Set a new value to the underlying object that has been squashed.
	 * @param underlying the new IAggregateProvider
	 */
	void setUnderlying(ISquashableAggregateProviderVersion underlying);

	/**
	 * Retrieve the thread pool used by the partition when querying data
	 * @return the mixed workload pool linked to the partition
	 */
	IMixedWorkloadPool getThreadPool();

	/**
	 * Squash all AggregateStoreBindings This allows to ensure the underlying data is effectively stored in
	 * AggregateStores
	 */
	void squashAllAfter();

	/**
	 * @return The ID of the partition associated to this squashable version.
	 */
	int getPartitionId();

}
