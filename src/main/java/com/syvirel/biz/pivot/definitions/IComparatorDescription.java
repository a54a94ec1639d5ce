package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.List;

/**
 * Description used by {@link IPluginsRegistry} to instantiate comparators plugins.
 *
 */
public interface IComparatorDescription extends IClone<IComparatorDescription>, Serializable, IDescription {

	/** @return plugin plugin key */
	String getPluginKey();

	/**
	 * @param pluginKey plugin key
	 */
	void setPluginKey(String pluginKey);

	/** @return the list of comparators */
	List<IComparatorOrderDescription> getOrders();

	/**
	 * @param orders The list of comparator to set
	 */
	void setOrders(List<IComparatorOrderDescription> orders);
}
