/*
 * Extended plugin for IMultiVersionActivePivot, marked by QuartetExtendedPlugin with that
 * interface and an empty description; its constructor registers MultiVersionActivePivot.
 */
package com.selsaren.pivot.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * ActivePivot Extended Plugin.
 *
 */
@QuartetExtendedPlugin(intf = IMultiVersionActivePivot.class, description = "")
public class MultiVersionActivePivotExtendedPlugin extends ExtendedPlugin<IMultiVersionActivePivot> {

	/** serial UID */
	private static final long serialVersionUID = 2129745219928908057L;

	/**
	 * Constructor.
	 */
	public MultiVersionActivePivotExtendedPlugin() {
		// First string ActivePivot-NEXT, second ActivePivot.
		add("ActivePivot-NEXT", "ActivePivot", MultiVersionActivePivot.class);
	}
}
