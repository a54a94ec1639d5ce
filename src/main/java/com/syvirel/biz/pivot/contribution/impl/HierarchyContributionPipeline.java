package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.contribution.IContributionTask;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contributes the members of records to hierarchies: the members of the added records go to the
 * added members of each hierarchy, those of the removed records to its removed members, each
 * distinct member once with the number of records it comes from.
 */
public class HierarchyContributionPipeline implements IContributionPipeline {

	/** The collectors of the added members, one per hierarchy. */
	protected final List<IHierarchyCollector> addsCollectors;

	/** The collectors of the removed members, one per hierarchy. */
	protected final List<IHierarchyCollector> removalsCollectors;

	/**
	 * Builds a pipeline.
	 *
	 * @param addsCollectors the collectors of the added members, one per hierarchy
	 * @param removalsCollectors the collectors of the removed members, in the same order
	 */
	public HierarchyContributionPipeline(List<IHierarchyCollector> addsCollectors, List<IHierarchyCollector> removalsCollectors) {
		this.addsCollectors = addsCollectors;
		this.removalsCollectors = removalsCollectors;
	}

	@Override
	public IContributionTask[] createContributionTasks(int partitionId, IRecordBlock<?> adds, IRecordBlock<?> removals,
			List<int[]> dropConditionsFields, ITimestamp timestamp) {
		// One task per hierarchy.
		final IContributionTask[] tasks = new IContributionTask[addsCollectors.size()];
		// Collectors are paired by index, so removalsCollectors must hold at least as many entries
		// as addsCollectors, or get(i) throws.
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = new HierarchyContributionTask(addsCollectors.get(i), removalsCollectors.get(i), adds, removals);
		}
		return tasks;
	}

	/** Contributes records to one hierarchy. */
	protected static class HierarchyContributionTask implements IContributionTask {

		/** The collector of the added members. */
		protected final IHierarchyCollector addsCollector;

		/** The collector of the removed members. */
		protected final IHierarchyCollector removalsCollector;

		/** The added records. */
		protected final IRecordBlock<?> adds;

		/** The removed records. */
		protected final IRecordBlock<?> removals;

		/**
		 * @param addsCollector the collector of the added members
		 * @param removalsCollector the collector of the removed members
		 * @param adds the added records
		 * @param removals the removed records
		 */
		protected HierarchyContributionTask(IHierarchyCollector addsCollector, IHierarchyCollector removalsCollector,
				IRecordBlock<?> adds, IRecordBlock<?> removals) {
			this.addsCollector = addsCollector;
			this.removalsCollector = removalsCollector;
			this.adds = adds;
			this.removals = removals;
		}

		@Override
		public boolean tryPerform() throws ContributionException {
			// This never declines. It performs the whole task and reports success, or it throws.
			perform();
			return true;
		}

		@Override
		public void perform() throws ContributionException {
			// Removals first, as for the aggregates.
			contribute(removalsCollector, removals);
			contribute(addsCollector, adds);
		}

		/**
		 * Contributes the members of records to a collector.
		 *
		 * @param collector the collector
		 * @param records the records, may be null
		 * @throws ContributionException when a member cannot be read or contributed
		 */
		protected void contribute(IHierarchyCollector collector, IRecordBlock<?> records) throws ContributionException {
			// A null collector, or a null or empty block, contributes nothing and takes no lock.
			if (null == collector || null == records || records.size() == 0) {
				return;
			}
			// Each distinct member path with the number of records it comes from.
			final Map<List<Object>, long[]> counts = new LinkedHashMap<>();
			for (IRecordReader record : records) {
				final Object[] path = collector.extractMember(record);
				// A record whose extracted path is null is skipped and not counted.
				if (null == path) {
					continue;
				}
				// Arrays.asList compares and hashes by element, so equal paths from different
				// records share one count. For example, three records with path [A, x] give one
				// entry with count 3. The clone keeps the key separate from the array returned by
				// the collector.
				counts.computeIfAbsent(Arrays.asList(path.clone()), k -> new long[1])[0]++;
			}
			// A hierarchy is not written by two partitions at the same time.
			synchronized (collector) {
				// Counting happens outside the lock, so the lock is held only while the distinct
				// members are contributed, in the order each was first seen.
				for (Map.Entry<List<Object>, long[]> entry : counts.entrySet()) {
					collector.contributeMember(entry.getKey().toArray(), entry.getValue()[0]);
				}
			}
		}
	}
}
