/*
 * Plugin registry for XMLA processing: discovery handlers looked up by name, one execute handler,
 * and the supported properties, listed together or looked up by key.
 */
package com.syvirel.biz.xmla;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;

public interface IXmlaHandler extends IExtendedPluginValue {

	Collection<Object> getAllDiscoveryHandlerKeys();

	IDiscoveryHandler getDiscoveryHandler(String name);

	IExecuteHandler getExecuteHandler();

	Collection<IXmlaProperty> getAllProperties();

	IXmlaProperty getProperty(Object key);

}
