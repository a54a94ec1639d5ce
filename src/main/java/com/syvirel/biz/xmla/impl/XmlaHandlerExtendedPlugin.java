/*
 * Extended plugin for IXmlaHandler implementations; constructing it registers MdxXmlaHandler under
 * the key "MDX" with the description "MDX XMLA Handler".
 */
package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IXmlaHandler;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.pivot.mdx.xmla.impl.MdxXmlaHandler;

/**
 * This is just an extended plugin to dynamically configure XMLA handlers.
 * 
 */
@QuartetExtendedPlugin(intf = IXmlaHandler.class, description = "")
public class XmlaHandlerExtendedPlugin extends ExtendedPlugin<IXmlaHandler> {

	private static final long serialVersionUID = 2129745219928908057L;

	public XmlaHandlerExtendedPlugin() {
		super();
		// Further handler types would be registered with the same add(key, description, class)
		// call.
		add("MDX", "MDX XMLA Handler", MdxXmlaHandler.class);
	}

}
