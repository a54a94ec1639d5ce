/*
 * Registers the partitioned, global implementations of IMultiVersionGlobalAggregateProvider under
 * five keys. BITMAP and JUST_IN_TIME reuse the key names of the non-global plugin but map to the
 * partitioned classes. MULTI, MAP and DUMMY exist only here.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.MultiVersionPartitionedBitmapAggregateProvider;
import com.selsaren.pivot.cube.provider.jit.impl.MultiVersionPartitionedJustInTimeAggregateProvider;
import com.selsaren.pivot.cube.provider.map.impl.MultiVersionMapAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.impl.MultiVersionGlobalMultipleAggregateProvider;
import com.syvirel.biz.pivot.cube.provider.impl.DummyAggregateProvider;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * {@link IMultiVersionGlobalAggregateProvider} Plugin.
 */
@QuartetExtendedPlugin(
		intf = IMultiVersionGlobalAggregateProvider.class,
		description = "")
public class MultiVersionGlobalAggregateProviderExtendedPlugin extends ExtendedPlugin<IMultiVersionGlobalAggregateProvider> {

	/** Serial UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MultiVersionGlobalAggregateProviderExtendedPlugin() {
		super();

		// The same BITMAP key resolves to a different class here than in the non-global plugin,
		// because lookup is per interface.
		super.add(
				"BITMAP",
				"Bitmap partitioned aggregate provider",
				MultiVersionPartitionedBitmapAggregateProvider.class);

		super.add(
				"JUST_IN_TIME",
				"Just-In-Time partitioned aggregate provider",
				MultiVersionPartitionedJustInTimeAggregateProvider.class);

		// MULTI selects the provider class named for combining several aggregate providers.
		super.add(
				"MULTI",
				"Multiple partitioned aggregate provider",
				MultiVersionGlobalMultipleAggregateProvider.class);

		super.add(
				"MAP",
				"Map partitioned aggregate provider",
				MultiVersionMapAggregateProvider.class);

		// DUMMY maps to a class from the other package hierarchy, registered here alongside the
		// partitioned providers.
		super.add(
				"DUMMY",
				"Dummy partitioned aggregate provider",
				DummyAggregateProvider.class);
	}

}
