/*
 * Registers the execute handlers for the IExecuteHandler plugin, which here means one entry: the
 * key MDX, built as PivotExecuteHandler.
 */
package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IExecuteHandler;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.pivot.mdx.xmla.impl.PivotExecuteHandler;

/**
 * Registry plug-in defining execute handler implementations
 * used by ActivePivot XMLA.
 * 
 */
@QuartetExtendedPlugin(intf=IExecuteHandler.class,
description="") 
@SuppressWarnings("javadoc")
public class ExecuteHandlerExtendedPlugin extends ExtendedPlugin<IExecuteHandler>  {

	private static final long serialVersionUID = 2129745219928908057L;
	
	public ExecuteHandlerExtendedPlugin() {
		super();
		
		// MDX is the only execute key, so a command of any other type has no handler here.
		add("MDX", "ActivePivot Execute Handler", PivotExecuteHandler.class);
		 
	}
}
