package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

/**
 * Never met.
 */
@QuartetExtendedPluginValue(intf = ILogicalCondition.class, key = FalseCondition.TYPE)
public class FalseCondition extends ALogicalCondition {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "FALSE";

	/**
	 * Arguments are dropped so it can be built through the plugin like the others. Every instance
	 * holds no conditions, so all are equal.
	 */
	public FalseCondition(ICondition... ignored) {
		super(new ICondition[0]);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		return false;
	}

}
