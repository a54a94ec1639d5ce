package com.selsaren.multiversion.squash;

import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;

/**
 * A Squashable AggregateProvider is a special IAggregateProvider type.
 * In order to enforce strict version copies in a squash view, we adopt a COW strategy.
 * We use a pointer in the AggregateProvider that is then used to access the versions of the
 * Sorted Queues, SegmentShards, AggregateStores and AggregateStoreBindings.
 */
public interface ISquashableAggregateProviderVersion
		extends IAggregateProviderVersion, ISquashableVersion<ISquashableAggregateProviderVersion>,
		IDiscardableVersion {
	/**
	 * @return The next {@link com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion}
	 */
	ISquashableAggregateProviderVersion getNext();

	/**
	 * @return The base of this version. Contains static references and non-versioned stuff.
	 */
	IAggregateProviderBase getBase();
}
