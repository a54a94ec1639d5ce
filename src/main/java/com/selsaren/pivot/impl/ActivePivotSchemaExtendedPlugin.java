/*
 * Extended plugin for IActivePivotSchema whose constructor registers the single ActivePivotSchema
 * class.
 */
package com.selsaren.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * ActivePivotSchema Extended Plugin.
 *
 */
public class ActivePivotSchemaExtendedPlugin extends ExtendedPlugin<IActivePivotSchema> {

	/** serial UID */
	private static final long serialVersionUID = -2018246188784203021L;

	/**
	 * Constructor.
	 */
	public ActivePivotSchemaExtendedPlugin() {
		// Both string arguments are the same name here.
		add("ActivePivotSchema", "ActivePivotSchema", ActivePivotSchema.class);
	}
}
