/*
 * Registers PartialProviderSelector as the IPartialProviderSelector plugin under the key
 * "DEFAULT".
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * implementation of {@link IPartialProviderSelector} extended plugin
 */
@QuartetExtendedPlugin(
		intf = IPartialProviderSelector.class,
		description = "")
public class PartialProviderSelectorExtendedPlugin extends ExtendedPlugin<IPartialProviderSelector> {
	/** SerialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor called by the framework.
	 */
	public PartialProviderSelectorExtendedPlugin() {
		// The key "DEFAULT" is the same string that PartialProviderSelector.getType returns.
		this.add("DEFAULT", "Basic storage selector", PartialProviderSelector.class);
	}
}
