/*
 * Routes each contribution or removal to the collector of the partition it targets, creating that
 * partition's transaction and collector on first use. The removal flag chosen at construction
 * decides whether the underlying transaction's removal or contribution collector is taken.
 * Collectors are cached in the inherited map keyed by the left part of the target partition id, so
 * later holders for the same partition reuse the cached collector.
 */
package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateCollector;
import com.selsaren.pivot.cube.provider.partition.impl.AggregateProviderPartition;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetException;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.procedure.TIntObjectProcedure;

public class JustInTimePartitionedAggregateCollector extends APartitionedAggregateCollector {

	public JustInTimePartitionedAggregateCollector(JustInTimePartitionedAggregateProviderTransaction transaction, boolean removal) {
		super(transaction, removal);
	}

	protected IAggregateCollector getCollector(IGlobalContributionHolder holder) {
		TIntObjectMap<IAggregateCollector> collectors = this.collectors;
		// Only the left value keys the cache; the whole pair is passed on when the partition has
		// to be created.
		IPair<Integer, Integer> targetPartition = transaction.getTargetPartitionId(holder);
		int targetPartitionId = targetPartition.getLeft();
		IAggregateCollector collector = collectors.get(targetPartitionId);
		if (collector == null) {
			AggregateProviderPartition partition = transaction.getOrCreateUnderlyingPartition(targetPartition);

			IAggregateProviderTransaction trans = partition.getUnderlying().getOrCreateTransaction();
			collector = removal ? trans.getRemovalCollector() : trans.getContributionCollector();

			collectors.put(targetPartitionId, collector);
		}
		return collector;
	}

	@Override
	public void contribute(IGlobalContributionHolder holder) throws ContributionException {
		IAggregateCollector targetCollector = getCollector(holder);
		try {
			// A QuartetException from converting the contributions or from the target collector is
			// rethrown as a ContributionException.
			targetCollector.contribute(holder.convertContributions());
		} catch (QuartetException ex) {
			throw new ContributionException(ex);
		}
	}

	@Override
	public boolean isEmpty() {
		return isEmpty(collectors);
	}

	@Override
	protected IAggregateCollector[] getCollectors() {
		// Builds a new array of the cached collectors, empty when no holder has been routed yet.
		return collectors.values(new IAggregateCollector[0]);
	}

	@Override
	protected void forEachCollector(TIntObjectProcedure<IAggregateCollector> procedure) {
		collectors.forEachEntry(procedure);
	}
}
