package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

/**
 * Met when its condition is not met.
 */
@QuartetExtendedPluginValue(intf = ILogicalCondition.class, key = NotCondition.TYPE)
public class NotCondition extends ALogicalCondition {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "NOT";

	public NotCondition(ICondition condition) {
		super(condition);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		// Only the first condition is used. The constructor always gives exactly one; a null one
		// throws NullPointerException here, on evaluation.
		return !conditions[0].evaluate(object);
	}

}
