/*
 * Registers four aggregate provider implementations under string keys, each with a description.
 * The constructor fills the plugin, so every instance starts with the same four entries.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.bitmap.impl.BitmapAggregateProviderBase;
import com.selsaren.pivot.cube.provider.jit.impl.JustInTimeAggregateProviderBase;
import com.selsaren.pivot.cube.provider.map.impl.MapAggregateProviderBase;
import com.syvirel.biz.pivot.cube.provider.impl.DummyAggregateProvider;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * {@link ExtendedPlugin} for {@link IAggregateProviderBase}.
 *
 */
@QuartetExtendedPlugin(intf = IAggregateProviderBase.class, description = "")
public class AggregateProviderBaseExtendedPlugin extends ExtendedPlugin<IAggregateProviderBase> {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Constructor.*/
	public AggregateProviderBaseExtendedPlugin() {
		// Each add call pairs a key with a description and a class, and the key is the name under
		// which that class is registered.
		super.add(
				"BITMAP",
				"Bitmap aggregate provider",
				BitmapAggregateProviderBase.class);
		super.add(
				"JUST_IN_TIME",
				"Just-In-Time aggregate provider",
				JustInTimeAggregateProviderBase.class);
		super.add(
				"MAP",
				"Map aggregate provider",
				MapAggregateProviderBase.class);
		// Unlike the three entries above, this class comes from the com.syvirel library rather
		// than a selsaren provider package.
		super.add(
				"DUMMY",
				"Dummy aggregate provider",
				DummyAggregateProvider.class);
	}
}
