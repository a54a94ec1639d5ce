package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.IAsyncTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Collection;
import java.util.List;

/**
 * Write side of a provider's transaction: contributions and removals go to separate collectors,
 * then expandLocations turns touched locations into the set to recompute.
 */
public interface IAggregateProviderTransaction extends IAsyncTransaction {

	/**
	 * @return the add collector object linked to the transaction.
	 */
	IAggregateCollector getContributionCollector();

	/**
	 * @return the removal collector associated with the transaction object
	 */
	IAggregateCollector getRemovalCollector();

	/**
	 * <p>
	 * User friendly API to expand a locations set and put them in an {@link IExpandLocationsResult} accumulator.
	 * </p>
	 *
	 * @param context
	 *            the context of the expansion.
	 * @param contributionCollectors
	 *            the out contribution collectors.
	 * @param removalCollectors
	 *            the in removal collectors.
	 * @param hierarchies
	 *            the hierarchies to expand the locations on.
	 * @param locations
	 *            the set of locations to expand.
	 * @param fullExpansion
	 *            true if one wants all locations, false if one wants only queued ones.
	 * @param result
	 *            the accumulator of all expanded locations.
	 */
	void expandLocations(
			IAggregateCollector.IAggregateCollectorExpansionContext context,
			List<? extends IAggregateCollector> contributionCollectors,
			List<? extends IAggregateCollector> removalCollectors,
			List<? extends IHierarchy> hierarchies,
			Collection<? extends ILocation> locations,
			boolean fullExpansion,
			IExpandLocationsResult result);

}
