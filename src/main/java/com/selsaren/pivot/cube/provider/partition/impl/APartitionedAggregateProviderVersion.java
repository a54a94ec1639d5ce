package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A version of a partitioned aggregate provider: the version of each partition at the same epoch.
 * The aggregates of a location are the aggregation of the aggregates of the partitions.
 */
public abstract class APartitionedAggregateProviderVersion
		extends AGlobalAggregateProviderVersion<APartitionedAggregateProviderVersion, PartitionedAggregateProviderBase> {

	/** The version of each partition, null for a partition the provider does not have. */
	protected final ISquashableAggregateProviderPartitionVersion[] partitions;

	/**
	 * Builds the version of an epoch from the most recent versions of the partitions.
	 *
	 * @param epoch the epoch
	 * @param base the base of the provider
	 */
	public APartitionedAggregateProviderVersion(IEpoch epoch, PartitionedAggregateProviderBase base) {
		super(epoch, base);
		final AtomicReferenceArray<AggregateProviderPartition> basePartitions = base.getPartitions();
		// The array is sized to the base's partition slots at construction, so partitions created
		// later are absent from this version.
		this.partitions = new ISquashableAggregateProviderPartitionVersion[basePartitions.length()];
		for (int p = 0; p < partitions.length; p++) {
			final AggregateProviderPartition partition = basePartitions.get(p);
			if (null == partition) {
				continue;
			}
			// Only a partition committed at this very epoch gets a new version.
			if (partition.getUnderlying().getMostRecentVersion().getEpochId() == epoch.getId()) {
				partitions[p] = partition.createVersion(epoch);
			} else {
				// A partition without version at this epoch keeps its last version.
				partitions[p] = partition.head;
			}
		}
	}

	/** @return the version of each partition */
	public ISquashableAggregateProviderPartitionVersion[] getPartitions() {
		// This is the internal array, not a copy, so writes to it change this version.
		return partitions;
	}

	@Override
	protected IInternalAggregatesRetrievalResult doRetrieveAggregates(IScopedAggregatesRetrievalDescription retrieval,
			IAggregateProviderExecutionContext executionContext) {
		IInternalAggregatesRetrievalResult first = null;
		final List<IInternalAggregatesRetrievalResult> others = new ArrayList<>();
		for (ISquashableAggregateProviderPartitionVersion partition : partitions) {
			if (null == partition) {
				continue;
			}
			final ISquashableAggregateProviderVersion underlying = partition.getUnderlying();
			// Each partition retrieves with its own execution context. The one passed in is not
			// used.
			final IInternalAggregatesRetrievalResult result = underlying.retrieveAggregates(retrieval, underlying.createExecutionContext());
			if (null == result) {
				continue;
			}
			if (null == first) {
				first = result;
			} else {
				others.add(result);
			}
		}
		// No result gives null, and a single result is returned without combining.
		if (null == first || others.isEmpty()) {
			return first;
		}
		// The partitions hold different facts: their aggregates at a location are aggregated.
		return first.combineWith(others);
	}

	@Override
	protected Set<ILocation> doGetAvailableLocations() {
		final Set<ILocation> locations = new HashSet<>();
		for (ISquashableAggregateProviderPartitionVersion partition : partitions) {
			if (null != partition) {
				locations.addAll(partition.getUnderlying().getAvailableLocations());
			}
		}
		return locations;
	}

	@Override
	public int getMaxPartitionId() {
		// This is -1 when the base had no partition slot.
		return partitions.length - 1;
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext() {
		// There is no shared context, because each partition creates its own when aggregates are
		// retrieved.
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void squash(ISquashableAggregateProviderVersion versionBefore, Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		final APartitionedAggregateProviderVersion before = (APartitionedAggregateProviderVersion) versionBefore;
		for (int p = 0; p < partitions.length; p++) {
			final ISquashableAggregateProviderPartitionVersion partition = partitions[p];
			if (null == partition) {
				continue;
			}
			// The earlier version may be null or have fewer slots. The partition then squashes
			// against null.
			final ISquashableAggregateProviderPartitionVersion partitionBefore = null != before && p < before.partitions.length
					? before.partitions[p]
					: null;
			// The same instance means the partition kept its earlier version, so there is nothing
			// to squash.
			if (partitionBefore != partition) {
				partition.squash(partitionBefore, null);
			}
		}
		// This runs only after every partition has been squashed.
		updateAfterSquash(before, new ATransactionalVersion.Transition(this));
	}

	@Override
	public void markAsDiscarded() {
		for (ISquashableAggregateProviderPartitionVersion partition : partitions) {
			if (null != partition) {
				partition.markAsDiscarded();
			}
		}
	}
}
