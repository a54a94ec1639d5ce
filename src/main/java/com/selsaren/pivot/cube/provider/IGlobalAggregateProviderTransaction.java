package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.IAsyncTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Transaction of a global aggregate provider, giving access to the {@link IGlobalAggregateCollector}s
 * for the adds and the removals.
 */
public interface IGlobalAggregateProviderTransaction extends IAsyncTransaction {
	/**
	 * Collector for contributions added in this transaction, kept apart from removals so both can
	 * be expanded on different hierarchies.
	 */
	IGlobalAggregateCollector getAddsCollector();

	/**
	 * Collector for removed contributions; their locations end up as removal candidates in the
	 * expansion result.
	 */
	IGlobalAggregateCollector getRemovalsCollector();

	/**
	 * Expands a given set of locations asynchronously.
	 * @param future the parent completer of the expansion
	 * @param transactions the {@link IGlobalAggregateProviderTransaction} list of the
	 * current version
	 * @param addsHierarchies the hierarchies of this provider version
	 * @param removalsHierarchies the hierarchies used for removals. They can be either the latest versions or the same as addsHierarchies
	 * @param numberOfPartitions the number of partitions of this aggregate provider version
	 * @param partitionsHierarchies the partitioning hierarchies. They can be either the latest versions or the same as addsHierarchies
	 * @param epochId the epoch ID that retrieved the latest versions of the partitioning and protection hierarchies
	 * @param locations tuples used to retrieve the affected children providers
	 * @param all whether the remaining tuples in localContext should be expanded after taking care of the
	 *                           affected tuples or not
	 * @param result the result retrieved after a successful expand
	 */
	void expandLocationsAsync(final CountedCompleter<?> future,
			final List<? extends IGlobalAggregateProviderTransaction> transactions,
			final List<? extends IHierarchy> addsHierarchies,
			final List<? extends IHierarchy> removalsHierarchies,
			final long numberOfPartitions,
			final List<? extends IHierarchy> partitionsHierarchies,
			final long epochId,
			final Collection<ILocation> locations,
			final boolean all,
			IExpandLocationsResult result);

}
