package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.contribution.IContributionHolder;

/**
 * Accumulates contributions for one aggregate provider transaction; a transaction holds one
 * collector for adds and one for removals.
 */
public interface IAggregateCollector {
	
	/**
	 * @param contributionHolder the contribution to contribute.
	 * @throws ContributionException if anything goes bad.
	 */
	void contribute(IContributionHolder contributionHolder) throws ContributionException;

	/**
	 * @return whether the add collector is empty.
	 */
	boolean isEmpty();

	/**
	 * @return a factory of location expanders for this add collector
	 */
	ILocationExpanderFactory getLocationExpanderFactory();

	/**
	 * @return The transaction object associated with this collector
	 */
	IAggregateProviderTransaction getTransaction();

	/**
	 * Marker type for state passed to expandLocations; it declares no members so each
	 * implementation supplies its own.
	 */
	public static interface IAggregateCollectorExpansionContext {

	}

}
