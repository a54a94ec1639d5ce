/*
 * Transaction for the Just-In-Time provider, which keeps no aggregates: commit, asynchronous
 * commit and rollback do no work, and both the contribution and the removal collector are
 * JustInTimeAggregateCollector instances bound to this transaction. Once commit preparation is
 * done, the collectors are compacted. Location expansion turns each collector list into a map from
 * point list to impacted points. It then hands these maps to JustInTimeExpandLocationProcedure and
 * stores the resulting locations in the given result.
 */
package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.dic.IPointList;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderTransaction;
import com.selsaren.trove.impl.QIdentityIntList;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import gnu.trove.TIntCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Transaction of the {@link JustInTimeAggregateProviderBase}.
 */
public class JustInTimeAggregateProviderTransaction extends AAggregateProviderTransaction<JustInTimeAggregateProviderBase, JustInTimeAggregateCollector> {


	public JustInTimeAggregateProviderTransaction(JustInTimeAggregateProviderBase base) {
		super(base);
	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		super.asyncPrepareCommit(sync, epoch);
		// JIT does not store anything, the collectors' job is only to store potentially
		// impacted points before applying changes, nothing should now be changed,
		// we can trim the collectors' underlying arrays to reduce the heap footprint.
		if (this.removalCollector != null) {
			this.removalCollector.compact();
		}
		if (this.contributionCollector != null) {
			this.contributionCollector.compact();
		}
	}

	/**
	 * Commit and rollback have nothing to apply or undo, since the collectors only record points
	 * and this provider holds no aggregate store.
	 */
	public void commit(IEpoch epoch) {}

	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {}

	@Override
	public void rollback() {}

	/**
	 * Contributions and removals use the same collector type, each tied to this transaction.
	 */
	@Override
	protected JustInTimeAggregateCollector createContributionCollector() {
		return new JustInTimeAggregateCollector(this);
	}

	@Override
	protected JustInTimeAggregateCollector createRemovalCollector() {
		return new JustInTimeAggregateCollector(this);
	}

	@Override
	public void expandLocations(
			IAggregateCollector.IAggregateCollectorExpansionContext expansionContext,
			List<? extends IAggregateCollector> contributionCollectors,
			List<? extends IAggregateCollector> removalCollectors,
			List<? extends IHierarchy> hierarchies,
			Collection<? extends ILocation> locations,
			boolean computeRemovedCandidates,
			IExpandLocationsResult result) {
		// Each map is null when its collector list is null or empty, so the procedure can tell a
		// missing side from an empty one.
		Map<IPointList, TIntCollection> impactedContributionsPointsPerList = createImpactedPointsPerListMap(contributionCollectors);
		Map<IPointList, TIntCollection> impactedRemovalsPointsPerList = createImpactedPointsPerListMap(removalCollectors);
		
		// The removal side is expanded alone, passing a null contribution map and -1 where the
		// other calls pass the expanded-locations maximum size.
		if(computeRemovedCandidates) {
			Set<ILocation> impactedRemovalLocations = JustInTimeExpandLocationProcedure.expandLocations(
					base.getHierarchicalMapping(), 
					(JustInTimePartitionedAggregateProviderTransaction.JustInTimeAggregateCollectorExpansionContext)expansionContext, 
					hierarchies, 
					locations, 
					null, 
					impactedRemovalsPointsPerList, 
					-1, 
					base.printTimings);
			result.addRemovedLocationsCandidates(impactedRemovalLocations);
			// The result only takes expanded locations when its expanded set is non-null, so
			// removal candidates are also added there in that case.
			if(result.getExpandedLocations() != null) {
				result.addExpandedLocations(impactedRemovalLocations);
			}
			// The contribution side is then expanded separately, with a null removal map and the
			// result's maximum size.
			if(result.getExpandedLocations() != null) {
				Set<ILocation> impactedContributionLocations = JustInTimeExpandLocationProcedure.expandLocations(
						base.getHierarchicalMapping(), 
						(JustInTimePartitionedAggregateProviderTransaction.JustInTimeAggregateCollectorExpansionContext)expansionContext, 
						hierarchies, 
						locations, 
						impactedContributionsPointsPerList, 
						null, 
						result.getExpandedLocationsMaxSize(), 
						base.printTimings);
				if(result.getExpandedLocations() != null) {
					result.addExpandedLocations(impactedContributionLocations);
				}
			}
		} else {
			// Without removed candidates, one expansion covers both maps together, and it only
			// runs when the result collects expanded locations.
			if(result.getExpandedLocations() != null) {
				Set<ILocation> impactedLocations = JustInTimeExpandLocationProcedure.expandLocations(
						base.getHierarchicalMapping(), 
						(JustInTimePartitionedAggregateProviderTransaction.JustInTimeAggregateCollectorExpansionContext)expansionContext, 
						hierarchies, 
						locations, 
						impactedContributionsPointsPerList, 
						impactedRemovalsPointsPerList, 
						result.getExpandedLocationsMaxSize(), 
						base.printTimings);
				if(result.getExpandedLocations() != null) {
					result.addExpandedLocations(impactedLocations);
				}
			}
		}
		
	}

	/**
	 * Create the map of points per point list locations to expand
	 * @param collectors The collectors of affected points
	 * @return A Map that associates to each point list, the impacted points, {@code null} if no collector is specified
	 */
	protected Map<IPointList, TIntCollection> createImpactedPointsPerListMap(List<? extends IAggregateCollector> collectors) {
		if (collectors == null || collectors.isEmpty()) {
			return null;
		}
		Map<IPointList, TIntCollection> impactedPointsPerList = new HashMap<>(collectors.size());
		// Null collectors are skipped, so the map can be empty but still non-null when every
		// collector is null.
		for (IAggregateCollector _coll : collectors) {
			if (_coll != null) {
				JustInTimeAggregateCollector coll = (JustInTimeAggregateCollector) _coll;
				// Keys are the collectors' point indexes, so two collectors sharing one index
				// leave a single entry. Each value starts as an empty list whose capacity is that
				// index's size.
				impactedPointsPerList.put(coll.pointIndex, new QIdentityIntList(coll.pointIndex.size()));
			}
		}
		return impactedPointsPerList;
	}
}
