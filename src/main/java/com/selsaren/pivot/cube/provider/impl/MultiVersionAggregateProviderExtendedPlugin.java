/*
 * Registers the implementations of IMultiVersionAggregateProvider under the keys BITMAP and
 * JUST_IN_TIME, each with a short description, for lookup by plugin key such as the one
 * AggregateProviderBuilder performs.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.MultiVersionBitmapAggregateProvider;
import com.selsaren.pivot.cube.provider.jit.impl.MultiVersionJustInTimeAggregateProvider;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * {@link IMultiVersionAggregateProvider} Plugin.
 */
@QuartetExtendedPlugin(
		intf = IMultiVersionAggregateProvider.class,
		description = "")
public class MultiVersionAggregateProviderExtendedPlugin extends ExtendedPlugin<IMultiVersionAggregateProvider> {

	/** Serial UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MultiVersionAggregateProviderExtendedPlugin() {
		super();

		// The key string is what a definition's plugin key is matched against when the plugin is
		// queried with valueOf.
		super.add(
				"BITMAP",
				"Bitmap aggregate provider",
				MultiVersionBitmapAggregateProvider.class);

		super.add(
				"JUST_IN_TIME",
				"Just-In-Time aggregate provider",
				MultiVersionJustInTimeAggregateProvider.class);
	}

}
