/*
 * Builds, for each cube transaction, a holder of data feeds that route incoming facts into the
 * transactions of the hierarchies and of the aggregate provider. The factory keeps a
 * feed-id-to-hierarchy-ordinals mapping, its reverse, an optional condition per feed, and the
 * hierarchies indexed by ordinal. create walks the mapping and makes one filtered feed per feed
 * id, each with a pipeline feeding the add and removal collectors of its hierarchies, and the fact
 * feed also gets an aggregates pipeline. If the mapping has no entry for the fact feed, a feed
 * with only the aggregates pipeline is added.
 */
package com.syvirel.biz.pivot.cube.impl;

import com.selsaren.agg.impl.Timestamp;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.IIntIntMultiMap;
import com.selsaren.util.IntIntArrayListMultiMap;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.contribution.impl.AggregatesContributionPipeline;
import com.syvirel.biz.pivot.contribution.impl.HierarchyContributionPipeline;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;
import com.syvirel.biz.pivot.transaction.feed.IDataFeedHolderFactory;
import com.syvirel.biz.pivot.transaction.feed.impl.ActivePivotFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.impl.FilteredDataFeed;
import com.syvirel.fwk.filtering.ICondition;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.List;

public class FeedHolderFactory implements IDataFeedHolderFactory {
	
	/** The feed id of the feed containing the aggregates */
	protected final int factFeedId;
	
	/** The feed to hierarchy mapping */
	protected final IIntIntMultiMap<TIntList> feedToHierMapping;
	
	/** Revert mapping of feedToHierMapping */
	protected final TIntIntMap hierarchyToFeedMapping;
	
	/** The {@link ICondition} to apply on each feed (null if not set) */
	protected final TIntObjectMap<ICondition> feedConditions;
	
	/** The hierarchies */
	protected final TIntObjectMap<IMultiVersionHierarchy> hierarchies;
	
	/** The aggregates provider */
	protected final IMultiVersionGlobalAggregateProvider aggregateProvider;
	
	/**
	 * Indexes every hierarchy of every dimension by its ordinal, so a repeated ordinal keeps the
	 * last hierarchy seen; the reverse mapping is derived from feedToHierMapping.
	 */
	public FeedHolderFactory(
			List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			IMultiVersionGlobalAggregateProvider aggregateProvider,
			int factFeedId,
			IIntIntMultiMap<TIntList> feedToHierMapping,
			TIntObjectMap<ICondition> feedConditions) {
		this.aggregateProvider = aggregateProvider;
		this.factFeedId = factFeedId;
		this.feedToHierMapping = feedToHierMapping;
		this.feedConditions = feedConditions;
		
		this.hierarchies = new TIntObjectHashMap<>();
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dim : dimensions) {
			for (IMultiVersionHierarchy hier : dim.getHierarchies()) {
				this.hierarchies.put(hier.getOrdinal(), hier);
			}
		}
		
		// Revert mapping
		this.hierarchyToFeedMapping = revertFeedToHierarchyMapping(feedToHierMapping);
	}
	
	/**
	 * Non filtered factory
	 */
	public FeedHolderFactory(
			List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			IMultiVersionGlobalAggregateProvider aggregateProvider) {
		// Passing a null condition leaves feedConditions empty, so every feed is created with a
		// null condition.
		this(dimensions, aggregateProvider, null);
	}
	
	/**
	 * Filtered factory, all on the same feed
	 */
	public FeedHolderFactory(
			List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			IMultiVersionGlobalAggregateProvider aggregateProvider,
			ICondition condition) {
		this.aggregateProvider = aggregateProvider;
		// Every hierarchy is mapped to feed 0, which is also the fact feed, so create builds one
		// feed that carries both pipelines.
		this.factFeedId = 0;
		this.feedConditions = new TIntObjectHashMap<>(1);
		if (null != condition) {
			this.feedConditions.put(this.factFeedId, condition);
		}
		
		this.feedToHierMapping = new IntIntArrayListMultiMap(-1);
		this.hierarchyToFeedMapping = new QIntIntHashMap();
		
		this.hierarchies = new TIntObjectHashMap<>();
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dim : dimensions) {
			for (IMultiVersionHierarchy hier : dim.getHierarchies()) {
				final int ordinal = hier.getOrdinal();
				this.hierarchies.put(ordinal, hier);
				
				this.feedToHierMapping.putValue(this.factFeedId, ordinal);
				
				this.hierarchyToFeedMapping.put(ordinal, this.factFeedId);
			}
		}
	}
	
	@Override
	public IActivePivotDataFeedHolder create() {
		final List<IDataFeed> feeds = new ArrayList<>(feedToHierMapping.size());
		final Timestamp timestamp = new Timestamp();
		// A one-element array lets the anonymous procedure below record that the fact feed was
		// built.
		final boolean[] isFactFeedCreatted = { false };
		
		feedToHierMapping.forEachEntry(new TIntObjectProcedure<TIntList>() {
			
			@Override
			public boolean execute(int feedId, TIntList ordinals) {
				final List<IHierarchyCollector> hierarchyAddsCollectors = new ArrayList<>(ordinals.size());
				final List<IHierarchyCollector> hierarchyRemovalCollectors = new ArrayList<>(ordinals.size());
				
				ordinals.forEach(new TIntProcedure() {
					@Override
					public boolean execute(int ordinal) {
						final IMultiVersionHierarchy hier = hierarchies.get(ordinal);
						// The hierarchy transaction is obtained for every ordinal, but its delta
						// collectors join the pipeline only when some level of the hierarchy
						// should be contributed to.
						final IHierarchyTransaction trans = hier.getOrCreateTransaction();
						
						if (shouldContributeToHierarchy(hier)) {
							hierarchyAddsCollectors.add(trans.getAddedDelta());
							hierarchyRemovalCollectors.add(trans.getRemovedDelta());
						}
						
						return true;
					}
				});
				
				final IContributionPipeline contributionPipeline = new HierarchyContributionPipeline(hierarchyAddsCollectors, hierarchyRemovalCollectors);
				
				// A feed id with no condition yields null from the map.
				final ICondition cond = feedConditions.get(feedId);
				
				if (factFeedId == feedId) {
					isFactFeedCreatted[0] = true;
					
					// The fact feed also contributes to the aggregates
					final IHierarchicalMapping mapping = aggregateProvider.getHierarchicalMapping();
					final IGlobalAggregateProviderTransaction trans = aggregateProvider.getOrCreateTransaction();
					// The aggregates pipeline is placed before the hierarchy pipeline in the fact
					// feed's pipeline array.
					final IContributionPipeline aggContP = new AggregatesContributionPipeline(mapping,
							trans.getAddsCollector(),
							trans.getRemovalsCollector());
					
					feeds.add(new FilteredDataFeed(feedId, timestamp, cond, QfsArrays.genericArray(aggContP, contributionPipeline)));
				} else {
					feeds.add(new FilteredDataFeed(feedId, timestamp, cond, QfsArrays.genericArray(contributionPipeline)));
				}
				
				return true;
			}
		});
		
		// With mapping {0:[1,2], 3:[4]} and fact feed 0, feed 0 gets both pipelines and feed 3
		// only the hierarchy pipeline; with fact feed 7, a third feed 7 is added here with only
		// the aggregates pipeline.
		if (!isFactFeedCreatted[0]) {
			// Create the fact feed manually
			final ICondition cond = feedConditions.get(factFeedId);
			final IHierarchicalMapping mapping = aggregateProvider.getHierarchicalMapping();
			final IGlobalAggregateProviderTransaction trans = aggregateProvider.getOrCreateTransaction();
			final IContributionPipeline aggContP = new AggregatesContributionPipeline(mapping,
					trans.getAddsCollector(),
					trans.getRemovalsCollector());
			
			feeds.add(new FilteredDataFeed(factFeedId, timestamp, cond, QfsArrays.genericArray(aggContP)));
		}
		
		// All feeds share the single Timestamp created above, which is also given to the holder.
		return new ActivePivotFeedHolder(factFeedId, hierarchyToFeedMapping, feeds, timestamp);
	}
	
	/**
	 * Returns whether the provided hierarchy should be contributed to.
	 *
	 * @param hierarchy the hierarchy
	 * @return whether there should be some contribution.
	 */
	public static boolean shouldContributeToHierarchy(IMultiVersionHierarchy hierarchy) {
		// A hierarchy with no levels, or whose levels' classification types all decline, gets no
		// contribution.
		for (ILevel level : hierarchy.getLevels()) {
			if (level.getLevelInfo().getClassificationType().shouldBeContributedTo()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Inverts the multimap so each hierarchy ordinal points to its feed, so {0:[1,2], 3:[4]} gives
	 * {1→0, 2→0, 4→3}. An ordinal listed under several feeds keeps the feed visited last.
	 */
	protected static TIntIntMap revertFeedToHierarchyMapping(IIntIntMultiMap<TIntList> feedToHierMapping) {
		final TIntIntMap mapping = new QIntIntHashMap();
		
		feedToHierMapping.forEachEntry(new TIntObjectProcedure<TIntList>() {
			
			@Override
			public boolean execute(int feedId, TIntList ordinal) {
				final TIntIterator it = ordinal.iterator();
				while (it.hasNext()) {
					mapping.put(it.next(), feedId);
				}
				return true;
			}
		});
		
		return mapping;
	}
}
