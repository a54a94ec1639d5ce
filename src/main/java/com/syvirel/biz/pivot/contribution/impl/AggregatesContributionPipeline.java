package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.store.record.IRecordBlock;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.contribution.IContributionTask;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.QuartetException;

import java.util.List;

/**
 * Contribution pipeline that only computes aggregates.
 */
public class AggregatesContributionPipeline implements IContributionPipeline {

	/** Cube mapping */
	protected final IHierarchicalMapping mapping;
	/** Aggregate collector for added records */
	protected final IGlobalAggregateCollector addsCollector;
	/** Aggregate collector for removed records */
	protected final IGlobalAggregateCollector removalsCollector;

	/**
	 * Constructor.
	 *
	 * @param mapping
	 *            Cube mapping
	 * @param addsCollector
	 *            Aggregate collector for added records
	 * @param removalsCollector
	 *            Aggregate collector for removed records
	 */
	public AggregatesContributionPipeline(
            final IHierarchicalMapping mapping,
            final IGlobalAggregateCollector addsCollector,
            final IGlobalAggregateCollector removalsCollector) {
		this.mapping = mapping;
		this.addsCollector = addsCollector;
		this.removalsCollector = removalsCollector;
	}

	@Override
	public IContributionTask[] createContributionTasks(final int partitionId, final IRecordBlock<?> adds,
                                                           final IRecordBlock<?> removals,
                                                           final List<int[]> dropCondittionsFields,
                                                           final ITimestamp timestamp) {
		// Each call yields exactly one task, which handles both the adds and the removals of the
		// partition.
		return new IContributionTask[]{new AggregatesContributionTask(partitionId, adds, removals, dropCondittionsFields, timestamp)};
	}


	/**
	 * Contribution task that only computes aggregates.
	 */
	protected class AggregatesContributionTask implements IContributionTask {

		/** Partition id */
		final int partitionId;
		/** Record to add */
		final IRecordBlock<?> adds;
		/** Record to remove */
		final IRecordBlock<?> removals;
		/** Version timestamp */
		final ITimestamp timestamp;
		/** Optional drop conditions */
		final List<int[]> dropCondittionsFields;

		/**
		 * Constructor
		 *
		 * @param partitionId
		 *            Partition id
		 * @param adds
		 *            Record to add
		 * @param removals
		 *            Record to remove
		 * @param dropCondittionsFields
		 *            Optional drop conditions
		 * @param timestamp
		 *            Version timestamp
		 */
		protected AggregatesContributionTask(
				final int partitionId,
				final IRecordBlock<?> adds,
				final IRecordBlock<?> removals,
				final List<int[]> dropCondittionsFields,
				final ITimestamp timestamp) {
			this.partitionId = partitionId;
			this.adds = adds;
			this.removals = removals;
			this.timestamp = timestamp;
			this.dropCondittionsFields = dropCondittionsFields;
		}

		@Override
		public boolean tryPerform() throws ContributionException {
			// This never returns false: the work runs synchronously, and failures surface as
			// exceptions.
			perform();
			return true;
		}

		@Override
		public void perform() throws ContributionException {
			try {
				// Removals are contributed before adds. Drop conditions travel only with the
				// removals, and the adds get null.
				doPerform(removalsCollector, removals, dropCondittionsFields);
				doPerform(addsCollector, adds, null);
			} catch (QuartetException e) {
				throw new ContributionException(e);
			}
		}

		/**
		 * Wrap contributions into a holder, and update aggregates.
		 *
		 * @param collector
		 *            Aggregate collector of the operation
		 * @param contributions
		 *            Records to add or remove
		 * @param dropCondittionsFields
		 *            Optional drop conditions
		 * @throws ContributionException
		 *             Exception while contributing
		 */
        protected void doPerform(
				final IGlobalAggregateCollector collector,
				final IRecordBlock<?> contributions,
				final List<int[]> dropCondittionsFields)
                throws ContributionException {
			// A null or empty block returns early: no holder is built and the collector is not
			// called.
			final int contributionSize = contributions == null ? 0 : contributions.size();
			if (contributionSize == 0) {
				return;
			}
			// The holder uses the pipeline's mapping together with this task's partition and
			// timestamp.
			final IGlobalContributionHolder holder = new GlobalContributionHolder(mapping, contributions, dropCondittionsFields, partitionId, timestamp);
			collector.contribute(holder);
		}

	}

}
