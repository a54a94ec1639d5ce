package com.syvirel.fwk.filtering.impl;

import java.util.Collection;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

/**
 * Met when at least one of its conditions are met.
 */
@QuartetExtendedPluginValue(intf = ILogicalCondition.class, key = OrCondition.TYPE)
public class OrCondition extends ALogicalCondition {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "OR";

	public OrCondition(ICondition... conditions) {
		super(conditions);
	}

	public OrCondition(Collection<? extends ICondition> conditions) {
		super(conditions);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		// Stops at the first condition met, so later conditions are not evaluated. With no
		// conditions the result is false.
		for (ICondition condition : conditions) {
			if (condition.evaluate(object)) {
				return true;
			}
		}
		return false;
	}

}
