package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.IAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * Multi version aggregate provider. Exposes the multiversion feature of aggregate provider for a non squashable version.
 * Non squashable means that the multi version mechanism of the provider will be version by version aware but inside a version
 * its internal store (hence next versions where data is inserted) will not get squashed.
 * In other words, a version will contains all its intermediary inserted data.
 * 
 */
public interface IMultiVersionAggregateProvider
		extends IAsyncTransactionalMultiVersion, IExtendedPluginValue, ICompressibleMultiVersion {

	/**
	 * Narrowed so the latest version can be squashed and discarded like any squashable version.
	 */
	@Override
	ISquashableAggregateProviderVersion getMostRecentVersion();

	/**
	 * Commits the pending transaction under the given epoch, producing the version visible from
	 * that epoch.
	 */
	@Override
	IAggregateProviderVersion commit(IEpoch epoch);

	/**
	 * Returns the current transaction without creating one; getOrCreateTransaction is the variant
	 * that opens one on demand.
	 */
	@Override
	IAggregateProviderTransaction getTransaction();

	/**
	 * Opens a transaction when none is running, so contributions always have collectors to go to.
	 */
	@Override
	IAggregateProviderTransaction getOrCreateTransaction();

	/**
	 * Get the context of this provider.
	 *
	 * @return the context of this provider.
	 */
	public IActivePivotContext getContext();

	/**
	 * Set the context of this provider.
	 *
	 * @param context
	 */
	public void setContext(IActivePivotContext context);

	/**
	 * Mapping from hierarchies to the provider's internal representation, shared by all its
	 * versions.
	 */
	IHierarchicalMapping getHierarchicalMapping();


}
