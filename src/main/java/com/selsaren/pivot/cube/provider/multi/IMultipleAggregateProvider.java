package com.selsaren.pivot.cube.provider.multi;

import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;

/**
 * An aggregate provider built from several {@link IPartialAggregateProvider partial providers},
 * using a specific underlying {@link IPartialAggregateProvider} plugin.
 *
 */
public interface IMultipleAggregateProvider {

	/** The property holding the plugin key of the underlying {@link IPartialAggregateProvider} */
	public static final String UNDERLYINGPROVIDER_PLUGINKEY = "underlyingProvider.pluginKey";

	/** The default underlying {@link IPartialAggregateProvider} plugin key */
	public static final String DEFAULT_UNDERLYINGPROVIDER_PLUGINKEY = "JUST_IN_TIME";

	/** Registers a partial provider from its definition. */
	IPartialAggregateProvider registerPartialProvider(IPartialProviderDefinition description);
}
