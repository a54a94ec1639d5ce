package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.IPair;

import gnu.trove.map.TIntObjectMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A transaction of a partitioned aggregate provider: the contributions go to the transactions of
 * the partitions they target; the commit commits every partition at the epoch.
 *
 * @param <C> the type of the collectors
 */
public abstract class APartitionedAggregateProviderTransaction<C extends APartitionedAggregateCollector>
		extends AGlobalAggregateProviderTransaction<PartitionedAggregateProviderBase, C> {

	/** The epoch of the version the transaction starts from. */
	protected final IEpoch initialEpoch;

	/**
	 * Builds a transaction.
	 *
	 * @param base the base of the provider
	 * @param initialEpoch the epoch of the version the transaction starts from
	 */
	public APartitionedAggregateProviderTransaction(PartitionedAggregateProviderBase base, IEpoch initialEpoch) {
		super(base);
		this.initialEpoch = initialEpoch;
	}

	/**
	 * Creates the context of the expansion of locations over the contributions of a partition.
	 *
	 * @param context the context of the provider
	 * @param mapping the mapping of the provider
	 * @param hierarchies the hierarchies
	 * @param removalEpoch the epoch of the removals
	 * @param contributionEpoch the epoch of the contributions
	 * @return the expansion context
	 */
	protected abstract IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(
			IContext context, IHierarchicalMapping mapping, List<? extends IHierarchy> hierarchies, long removalEpoch, long contributionEpoch);

	/**
	 * The locations the partitions expand.
	 *
	 * @param locations the locations
	 * @return the locations in the form the partitions expand
	 */
	protected abstract Collection<? extends ILocation> toScopeLocations(Collection<? extends ILocation> locations);

	/**
	 * The partition contributions go to, created when needed.
	 *
	 * @param targetPartition the partition id and the datastore partition id
	 * @return the partition
	 */
	public AggregateProviderPartition getOrCreateUnderlyingPartition(IPair<Integer, Integer> targetPartition) {
		// A partition created here is tied to the epoch the transaction started from.
		return base.getOrCreatePartition(targetPartition, initialEpoch);
	}

	/**
	 * @param holder contributions
	 * @return the partition they go to
	 */
	public IPair<Integer, Integer> getTargetPartitionId(IGlobalContributionHolder holder) {
		return base.getTargetPartitionId(holder);
	}

	/**
	 * Whether removing by a condition on fields removes whole partitions: the fields are all
	 * partitioning fields of the base store.
	 *
	 * @param dropConditionFields the fields of the condition
	 * @return true when the condition drops whole partitions
	 */
	public boolean isPartitionedByValue(int[] dropConditionFields) {
		// A condition on no field never drops a whole partition. For example, fields {2, 5} give
		// true only if both 2 and 5 are partitioning fields of the base store.
		if (null == dropConditionFields || dropConditionFields.length == 0) {
			return false;
		}
		for (int field : dropConditionFields) {
			if (!base.isPartitionedByValue(field)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// Either collector may be null. Finalizing drops the synchronization wrapper, so it must
		// happen before the parent prepares the commit and only once, because a second call fails
		// the cast.
		if (null != contributionCollector) {
			contributionCollector.finalizeForCommit();
		}
		if (null != removalCollector) {
			removalCollector.finalizeForCommit();
		}
		super.asyncPrepareCommit(sync, epoch);
	}

	@Override
	public void commit(IEpoch epoch) {
		// Every partition gets a version at the epoch, touched by the transaction or not.
		final AtomicReferenceArray<AggregateProviderPartition> partitions = base.getPartitions();
		for (int p = 0; p < partitions.length(); p++) {
			final AggregateProviderPartition partition = partitions.get(p);
			// A null slot means no partition was created at that index, so it has nothing to
			// commit.
			if (null != partition) {
				partition.getUnderlying().commit(epoch);
			}
		}
	}

	@Override
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// The commit runs on the calling thread before returning, and sync is not used here.
		commit(epoch);
	}

	@Override
	public void rollback() {
		// This uses the same traversal as commit, so every created partition rolls back, touched
		// or not.
		final AtomicReferenceArray<AggregateProviderPartition> partitions = base.getPartitions();
		for (int p = 0; p < partitions.length(); p++) {
			final AggregateProviderPartition partition = partitions.get(p);
			if (null != partition) {
				partition.getUnderlying().rollback();
			}
		}
	}

	@Override
	public void expandLocationsAsync(
			CountedCompleter<?> future,
			List<? extends IGlobalAggregateProviderTransaction> transactions,
			List<? extends IHierarchy> rangeHierarchies,
			List<? extends IHierarchy> contributionHierarchies,
			long contributionEpoch,
			List<? extends IHierarchy> removalHierarchies,
			long removalEpoch,
			Collection<ILocation> locations,
			boolean computeRemovedCandidates,
			IExpandLocationsResult result) {
		// The range hierarchies win, then the contribution ones, then the removal ones. The result
		// is null when all three are null.
		final List<? extends IHierarchy> hierarchies = null != rangeHierarchies ? rangeHierarchies
				: null != contributionHierarchies ? contributionHierarchies : removalHierarchies;
		final IAggregateCollector.IAggregateCollectorExpansionContext context = createExpansionContext(base.getContext(),
				base.getHierarchicalMapping(), hierarchies, removalEpoch, contributionEpoch);
		final Collection<? extends ILocation> scopeLocations = toScopeLocations(locations);
		// Additions are expanded only when contribution hierarchies are given, and removals only
		// when removal hierarchies are given.
		final TIntObjectMap<IAggregateCollector> contributions = null != contributionCollector && null != contributionHierarchies
				? contributionCollector.collectors
				: null;
		final TIntObjectMap<IAggregateCollector> removals = null != removalCollector && null != removalHierarchies
				? removalCollector.collectors
				: null;
		final AtomicReferenceArray<AggregateProviderPartition> partitions = base.getPartitions();
		for (int p = 0; p < partitions.length(); p++) {
			// Collectors are keyed by partition id. A partition without a collector yields null.
			final IAggregateCollector added = null == contributions ? null : contributions.get(p);
			final IAggregateCollector removed = null == removals ? null : removals.get(p);
			// A partition the transaction did not touch on either side has nothing to expand.
			if (null == added && null == removed) {
				continue;
			}
			// The partition transaction comes from the added collector when there is one, and
			// otherwise from the removed one.
			final IAggregateProviderTransaction partitionTransaction = (null != added ? added : removed).getTransaction();
			// Every partition writes into the same shared result.
			partitionTransaction.expandLocations(context,
					null == added ? Collections.<IAggregateCollector>emptyList() : Collections.singletonList(added),
					null == removed ? Collections.<IAggregateCollector>emptyList() : Collections.singletonList(removed),
					hierarchies,
					scopeLocations,
					computeRemovedCandidates,
					result);
		}
	}
}
