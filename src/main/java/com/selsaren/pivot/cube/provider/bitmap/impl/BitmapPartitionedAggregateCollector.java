/*
 * Routes a partitioned transaction's contributions to per-partition collectors, running each
 * contribution on the target partition's transaction ForkJoin pool. Partition collectors are
 * created lazily and cached by partition id. When a contribution carries drop conditions on the
 * partitioning fields, the whole partition is dropped instead. For removals, a dropped partition's
 * collector moves into a second map, and isEmpty, getCollectors and forEachCollector cover both
 * maps.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveAction;
import com.selsaren.logging.MessagesCore;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateCollector;
import com.selsaren.pivot.cube.provider.partition.impl.AggregateProviderPartition;
import com.selsaren.trove.impl.QSynchronizedIntObjectMap;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Partitioned aggregate collector for bitmap aggregate providers, which supports dropping whole partitions.
 *
 */
public class BitmapPartitionedAggregateCollector  extends APartitionedAggregateCollector  {

	private static final Logger LOGGER = MessagesCore.getLogger(BitmapPartitionedAggregateCollector.class);

	/** Map of "dropped" collectors, kept separately from "collectors".*/
	protected TIntObjectMap<IAggregateCollector> droppedCollectors  = new QSynchronizedIntObjectMap<>(new TIntObjectHashMap<IAggregateCollector>());


	public BitmapPartitionedAggregateCollector(BitmapPartitionedAggregateProviderTransaction transaction, boolean removal) {
		super(transaction, removal);
	}

	/**
	 * Only the left element of the pair, the partition id, keys the cache. On a miss, the
	 * partition and its transaction are fetched or created, and the removal or contribution
	 * collector is chosen by the removal flag.
	 */
	protected IAggregateCollector getCollector(IPair<Integer, Integer> targetPartition) {
		TIntObjectMap<IAggregateCollector> collectors = this.collectors;
		int targetPartitionId = targetPartition.getLeft();
		IAggregateCollector collector = collectors.get(targetPartitionId);

		if(collector == null) {
			// We trigger creation of the underlying partition
			AggregateProviderPartition partition = this.transaction.getOrCreateUnderlyingPartition(targetPartition);
			IAggregateProviderTransaction trans = partition.getUnderlying().getOrCreateTransaction();
			collector = removal ? trans.getRemovalCollector() : trans.getContributionCollector();
			collectors.put(targetPartitionId, collector);
		}

		return collector;
	}

	@Override
	protected void finalizeForCommit() {
		super.finalizeForCommit();

		// The cast expects the field to still hold the synchronized wrapper set at construction,
		// so this unwrapping can happen only once per collector.
		this.droppedCollectors = ((QSynchronizedIntObjectMap<IAggregateCollector>) this.droppedCollectors).getUnderlying();
	}

	// Contributor API

	/**
	 * Invoke the contribution on the correct NUMA pool
	 */
	@Override
	public void contribute(IGlobalContributionHolder holder) throws ContributionException {
		IPair<Integer, Integer> targetPartition = this.transaction.getTargetPartitionId(holder);
		// The drop check comes first, so a partition that is being dropped never gets a collector
		// created or contributions converted.
		if(tryContributeAsDrop(holder.getDropConditionsFields(), targetPartition.getLeft())) {
			return;
		}

		final ABitmapAggregateCollector targetCollector = (ABitmapAggregateCollector) getCollector(targetPartition);

		final AggregateProviderPartition partition = this.transaction.getOrCreateUnderlyingPartition(targetPartition);
		final ForkJoinPool targetTransactionPool = partition.getThreadPool().getTransactionPool();
		final ForkJoinPool currentPool = ForkJoinTask.getPool();

		final ContributionTask contribTask;
		try {
			// Conversion failures are rethrown as the checked ContributionException that this
			// method declares.
			contribTask = new ContributionTask(targetCollector, holder.convertContributions());
		} catch (QuartetException ex) {
			throw new ContributionException(ex);
		}

		// ForkJoinTask.getPool() returns null when the caller is not a ForkJoin worker. In that
		// case, and from any other pool, the task goes through the target pool's invoke, which
		// blocks until the contribution is done.
		if(targetTransactionPool == currentPool) {
			// No need to fork if already on the right pool
			contribTask.invoke();
		} else {
			final Properties props = this.transaction.getBase().getProperties();

			// The warning is logged only when the base properties exist and "logIncompatiblePools"
			// parses as true; Boolean.valueOf ignores case and treats any other text as false.
			if(props != null && Boolean.valueOf(props.getProperty("logIncompatiblePools", "false"))) {
				LOGGER.log(
						Level.WARNING,
						MessageUtil.formMessage("activepivot-core", "WARN_STORAGE_NUMA_POOLS", new Object[] { targetPartition.getLeft(), targetPartition.getRight() }));
			}

			targetTransactionPool.invoke(contribTask);
		}
	}

	/** If drop-contribution, retrieves the corresponding partition, drops it and returns true. Otherwise return false */
	protected boolean tryContributeAsDrop(final List<int[]> dropConditionsFields, int targetPartitionId) {
		if(dropConditionsFields != null) {
			// The first condition whose fields match the partitioning fields triggers the drop and
			// ends the loop. A null list, or no matching condition, lets the contribution go
			// through normally.
			for(int[] dropConditionFields: dropConditionsFields) {
				if(transaction.isPartitionedByValue(dropConditionFields)) {
					assert(this.removal);
					BitmapPartitionedAggregateProviderTransaction transaction = (BitmapPartitionedAggregateProviderTransaction) this.transaction;
					transaction.dropPartitionIfNotYet(targetPartitionId);
					return true;
				}
			}
		}

		return false;
	}

	/** Removes the collector of a dropped partition; for removals, flags all its points as impacted and moves it into {@link #droppedCollectors}. */
	public void dropCollector(IAggregateCollector partititionCollector, int targetPartitionId) {
		// For a contribution collector, the collector is only removed from the active map and is
		// not kept anywhere else.
		this.collectors.remove(targetPartitionId);

		// The assertion requires each partition id to be dropped at most once per collector.
		assert(!this.droppedCollectors.containsKey(targetPartitionId));

		if(this.removal) {
			// Flag all the points of the dropped partition as impacted
			((ABitmapAggregateCollector) partititionCollector).setAllPointsAsImpacted();
			this.droppedCollectors.put(targetPartitionId, partititionCollector);
		}
	}

	// Utilities to iterate on both collectors and droppedCollectors

	@Override
	public boolean isEmpty() {
		return isEmpty(this.collectors) && isEmpty(this.droppedCollectors);
	}

	protected class ContributionTask extends CancellableRecursiveAction {

		private static final long serialVersionUID = 1L;

		protected final IAggregateCollector collectorToContribute;
		protected final IContributionHolder contributions;

		public ContributionTask(final IAggregateCollector collectorToContribute, final IContributionHolder contributions) {
			this.collectorToContribute = collectorToContribute;
			this.contributions = contributions;
		}

		protected void compute() {
			try {
				this.collectorToContribute.contribute(this.contributions);
			} catch (ContributionException ex) {
				// compute cannot throw checked exceptions, so the failure is wrapped unchecked,
				// with the partition id and the contribution count in the message.
				throw new QuartetRuntimeException("Partion id=" + this.contributions.getPartitionId() + " , " + this.contributions.size() + " contribution(s)", ex);
			}
		}
	}


	@Override
	protected IAggregateCollector[] getCollectors() {
		// values fills slots from index 0, so the active collectors take the first
		// collectors.size() slots and the dropped ones follow. For example, 3 active and 2 dropped
		// give an array of 5, with the dropped collectors at indices 3 and 4.
		int numCollectors = this.collectors.size() + this.droppedCollectors.size();
		IAggregateCollector[] allCollectors = new IAggregateCollector[numCollectors];

		this.collectors.values(allCollectors);

		// A one-element array holds the write index because the anonymous procedure cannot assign
		// a captured local.
		final int[] idx = {this.collectors.size()};
		this.droppedCollectors.forEachValue(new TObjectProcedure<IAggregateCollector>() {
			@Override
			public boolean execute(IAggregateCollector c) {
				allCollectors[idx[0]] = c;
				idx[0]++;
				return true;
			}
		});

		return allCollectors;
	}

	@Override
	protected void forEachCollector(TIntObjectProcedure<IAggregateCollector> procedure) {
		// Active entries are visited before dropped ones. The first call's result is ignored, so a
		// procedure returning false stops only the map currently being walked.
		this.collectors.forEachEntry(procedure);
		this.droppedCollectors.forEachEntry(procedure);
	}

}
