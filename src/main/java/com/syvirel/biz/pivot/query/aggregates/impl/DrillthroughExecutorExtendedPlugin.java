/*
 * Registers drillthrough executor implementations under string keys, with one entry keyed BASE.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * QFS plugin specialized in holding {@link IDrillthroughExecutor} beans.
 *
 */
@QuartetExtendedPlugin(intf = IDrillthroughExecutor.class, description = "")
public class DrillthroughExecutorExtendedPlugin extends ExtendedPlugin<IDrillthroughExecutor> {

	private static final long serialVersionUID = 1L;

	public DrillthroughExecutorExtendedPlugin() {
		// BASE maps to DrillthroughExecutor, described as the regular executor.
		add("BASE", "Regular executor", DrillthroughExecutor.class);
		
	}

}
