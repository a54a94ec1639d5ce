/*
 * Plugin that turns a discover request plus its XMLA context into a rowset, and exposes its
 * associated rowset definition.
 */
package com.syvirel.biz.xmla;

import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;
import com.syvirel.fwk.types.IExtendedPluginValue;

public interface IDiscoveryHandler extends IExtendedPluginValue {

	IRowset discover(IDiscovery request, IXmlaContext context);

	IRowsetDefinition getAssociatedRowsetDefinition();

}
