package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotQueryExecutor;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended Plugin of {@link IActivePivotQueryExecutor}. Registers the basic {@link IActivePivotQueryExecutor} implementation.
 *
 *
 */
@QuartetExtendedPlugin(intf = IActivePivotQueryExecutor.class, description = "")
public class ActivePivotQueryExecutorExtendedPlugin extends ExtendedPlugin<IActivePivotQueryExecutor> {

	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor. Registers the basic query executor.
	 */
	public ActivePivotQueryExecutorExtendedPlugin() {
		// Registered under the same key getType returns, so changing PLUGIN_KEY changes both the
		// registration and the reported type.
		this.add(ActivePivotQueryExecutor.PLUGIN_KEY, "Basic query executor", ActivePivotQueryExecutor.class);
	}

}
