package com.syvirel.biz.pivot.impl;

/**
 * Basic query executor.
 * 
 * 
 */
public class ActivePivotQueryExecutor extends AActivePivotQueryExecutor {

	private static final long serialVersionUID = 6291595528134167863L;

	/** Key for the basic query executor in the Plugin registry */
	public static final String PLUGIN_KEY = "BASE";

	public String getType() {
		// Must match the key used to register this executor in
		// ActivePivotQueryExecutorExtendedPlugin.
		return PLUGIN_KEY;
	}

}
