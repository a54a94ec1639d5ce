/*
 * Plugin registry for IContext implementations, filled at construction with one entry mapping the
 * key "ActivePivot" and its description to ActivePivotContext.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * IContexts plugins:
 * <ul>
 *   <li>ActivePivot - {@link ActivePivotContext}</li>
 * </ul>
 * 
 *
 */
@QuartetExtendedPlugin(intf = IContext.class, description = "")
public class ContextExtendedPlugin extends ExtendedPlugin<IContext> {

	/** serialVersionUID */
	private static final long serialVersionUID = 8143052361245571344L;
	
	/**
	 * Registration happens here, so each new instance already carries the ActivePivot entry.
	 */
	public ContextExtendedPlugin() {
		super();
		
		// Register IActivePivot specific context
		add("ActivePivot", "Standard ActivePivot Context", ActivePivotContext.class);
	}
}
