package com.selsaren.pivot.cube.provider.multi;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;

/**
 * Interface used to select a partial provider, out of an entry list, for a given location.
 *
 */
public interface IPartialProviderSelector extends IExtendedPluginValue {

	/**
	 * Plugin key under which the default selector is registered; implementations that are looked
	 * up without an explicit key must register under this value.
	 */
	static final String PLUGIN_KEY = "DEFAULT";

	/**
	 * Selects a partial {@link IPartialAggregateProvider} based on the provided location and measures.
	 *
	 * @param providers partial {@link IPartialAggregateProvider} list to select from.
	 * @param location location for which an aggregate is asked.
	 * @param measures list of measures.
	 * @param subCubeProperties the sub-cube properties.
	 * @return a partial aggregate provider or {@code null} if the provider could not be found.
	 */
	public <ProviderType extends IPartialProvider> ProviderType selectProvider(Collection<? extends ProviderType> providers, ILocation location, Collection<? extends IMeasureMember> measures, ISubCubeProperties subCubeProperties);
}
