/*
 * Forwards partitioning and range-sharing-limit calls to the shared base, on top of the aggregate
 * retrieval and location expansion inherited from AAggregateProviderVersion. Since
 * setRangeSharingLimit writes to the base, the change is seen by every version built on that base.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

import java.util.List;

/**
 * Base implementation of {@link GlobalAggregateProviderVersion}.
 *
 */
public abstract class AGlobalAggregateProviderVersion<
				V extends AGlobalAggregateProviderVersion<V, B>,
				B extends AGlobalAggregateProviderBase>
		extends AAggregateProviderVersion<V, B, IGlobalAggregateProviderTransaction>
		implements ISquashableGlobalAggregateProviderVersion {

	/**
	 * Takes its hierarchies from the base's latest hierarchies, read once in the super
	 * constructor.
	 */
	public AGlobalAggregateProviderVersion(IEpoch epochId, B base) {
		super(epochId, base);
	}
	/**
	 * Pins the version to the given hierarchy list instead of the base's latest one.
	 */
	public AGlobalAggregateProviderVersion(IEpoch epoch, B base, List<? extends IHierarchyVersion> hierarchies) {
		super(epoch, base, hierarchies);
	}


	/** {@inheritDoc} */
	@Override
	public IPartitioning getPartitioning() {
		return base.getPartitioning();
	}

	/** {@inheritDoc} */
	@Override
	public int getRangeSharingLimit() {
		return base.getRangeSharingLimit();
	}

	/** {@inheritDoc} */
	@Override
	public void setRangeSharingLimit(int limit) {
		// Changes state on the base, not on this version.
		base.setRangeSharingLimit(limit);
	}

}
