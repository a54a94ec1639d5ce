package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPlugin;

/**
 * Injects values into the objects a {@link VariableExtendedPlugin} builds.
 */
public class ExtendedPluginInjector {

	private ExtendedPluginInjector() {
	}

	/**
	 * @param intf the interface of the extended plugin
	 * @param key the key whose built objects receive the values
	 * @param values the values
	 * @throws QuartetRuntimeException if the plugin of that interface takes no injection
	 */
	public static void inject(Class<?> intf, Object key, Object... values) {
		// Only a VariableExtendedPlugin keeps injections; any other plugin, or none, fails this
		// test and is rejected.
		final IExtendedPlugin<?> plugin = Registry.getExtendedPlugin(intf);
		if (!(plugin instanceof VariableExtendedPlugin)) {
			throw new QuartetRuntimeException("The extended plugin of " + intf.getName() + " takes no injection: " + plugin);
		}
		((VariableExtendedPlugin<?>) plugin).inject(key, values);
	}

}
