package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * <p>
 * Plugin definition.
 * </p>
 */
public interface IPluginDefinition extends IClone<IPluginDefinition>, IPropertiesDefinition {

	/**
	 * Plugin id.
	 */
	String ID = "id";


	/**
	 * Setter for the plugin key.
	 *
	 * @param pluginKey Plugin key
	 */
	void setPluginKey(String pluginKey);

	/**
	 * Gets the plugin key.
	 *
	 * @return Plugin key
	 */
	String getPluginKey();
}
