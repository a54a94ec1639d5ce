package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;

/**
 * An interface really similar to {@link IAggregateCollector} that is designed to be used with
 * the {@link IGlobalAggregateProviderTransaction}.
 */
public interface IGlobalAggregateCollector {

	/**
	 * @param contributionHolder the contribution to contribute.
	 * @throws ContributionException if anything goes bad.
	 */
	void contribute(IGlobalContributionHolder contributionHolder) throws ContributionException;

	/**
	 * @return whether the add collector is empty.
	 */
	boolean isEmpty();

	/**
	 * @return a factory of location expanders for this add collector
	 */
	ILocationExpanderFactory getLocationExpanderFactory();
}
