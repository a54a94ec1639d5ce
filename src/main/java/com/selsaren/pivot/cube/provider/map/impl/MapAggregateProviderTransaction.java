/*
 * Builds the next map base for one transaction of the multiversion map aggregate provider. The
 * constructor makes an empty base with the current base's mapping, hierarchies, properties and
 * datastore session. Commit copies the current base's context into it, then merges in the current
 * base, the contribution collector and the removal collector. Both collectors are bases built from
 * the current one. The current base is never written to, so rollback has nothing to undo.
 */
package com.selsaren.pivot.cube.provider.map.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Transaction for {@link MapAggregateProviderBase}.
 * Contributions and removals are collected in separate bases, which are merged
 * with the current base into a new base on commit.
 */
public class MapAggregateProviderTransaction extends AGlobalAggregateProviderTransaction<MapAggregateProviderBase, MapAggregateProviderBase> {

	// Attributes
	protected final MapAggregateProviderBase nextBase;

	public MapAggregateProviderTransaction(MapAggregateProviderBase base) {
		super(base);
		// The new base starts empty but uses the same mapping, hierarchies, properties and session
		// as the current base, so the content merged into it lines up.
		nextBase = new MapAggregateProviderBase(base.getHierarchicalMapping(), base.getHierarchies(), base.getProperties(), base.getDatastoreSession());
	}

	public void commit(IEpoch epoch) {
		nextBase.setContext(base.getContext());
		
		// The order matters: the current content goes in first, then contributions are added, and
		// removals come last; only the removal merge passes true.
		nextBase.merge(false, base);

		// A null collector is skipped, so a transaction with no contributions still produces a
		// copy of the current base.
		if (contributionCollector != null) {
			nextBase.merge(false, contributionCollector);
		}

		if (removalCollector != null) {
			nextBase.merge(true, removalCollector);

		}

	}

	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// Commits on the calling thread; the sync completer is not used, so the commit is finished
		// before this returns.
		commit(epoch);
	}

	@Override
	public void rollback() {
		// Nothing to clean up: the new base is only published on commit
	}

	@Override
	protected MapAggregateProviderBase createContributionCollector() {
		return new MapAggregateProviderBase(base);
	}

	@Override
	protected MapAggregateProviderBase createRemovalCollector() {
		return new MapAggregateProviderBase(base);
	}

	@Override
	public void expandLocationsAsync(CountedCompleter<?> completer,
	        List<? extends IGlobalAggregateProviderTransaction> transactions,
	        List<? extends IHierarchy> rangeHierarchies,
	        List<? extends IHierarchy> contributionHierarchies, long contributionEpoch,
	        List<? extends IHierarchy> removalHierarchies, long removalEpoch, Collection<ILocation> locations,
	        boolean computeRemovedCandidates, IExpandLocationsResult result) {
		// Each collector expands locations using only itself as the source list. A null hierarchy
		// list skips that side, and the transaction list, the range hierarchies and the epochs are
		// ignored.
		if (contributionCollector != null && contributionHierarchies != null) {
			contributionCollector.expandLocations(Collections.singletonList(contributionCollector), contributionHierarchies, locations, computeRemovedCandidates, result);
		}

		if (removalCollector != null && removalHierarchies != null) {
			removalCollector.expandLocations(Collections.singletonList(removalCollector), removalHierarchies, locations, computeRemovedCandidates, result);
		}
	}
}
