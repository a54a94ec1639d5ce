package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.IAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;

/**
 * Multi version aggregate provider. Exposes the multiversion feature of aggregate provider for a non squashable version.
 * Non squashable means that the multi version mechanism of the provider will be version by version aware but inside a version
 * its internal store (hence next versions where data is inserted) will not get squashed.
 * In other words, a version will contains all its intermediary inserted data.
 * 
 */
public interface IMultiVersionGlobalAggregateProvider extends IAsyncTransactionalMultiVersion,
		IExtendedPluginValue,
		ICompressibleMultiVersion,
		IMonitoredComponent {

	/**
	 * Narrowed so the latest version is a global squashable version whose getNext stays global.
	 */
	@Override
	ISquashableGlobalAggregateProviderVersion getMostRecentVersion();

	/**
	 * Commits the pending global transaction under the given epoch and returns the resulting
	 * global version.
	 */
	@Override
	IGlobalAggregateProviderVersion commit(IEpoch epoch);

	/**
	 * Returns the running global transaction without creating one.
	 */
	@Override
	IGlobalAggregateProviderTransaction getTransaction();

	/**
	 * Opens a global transaction when none exists, giving access to the adds and removals
	 * collectors.
	 */
	@Override
	IGlobalAggregateProviderTransaction getOrCreateTransaction();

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
	 * Mapping from hierarchies to the internal representation, shared by all versions of this
	 * provider.
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Gets the measures of the MultiVersionAggregateProvider.
	 *
	 * @return The measures.
	 */
	Collection<String> getMeasures();
}
