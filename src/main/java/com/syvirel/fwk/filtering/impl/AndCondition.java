package com.syvirel.fwk.filtering.impl;

import java.util.Collection;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

/**
 * Met when all of its conditions are met.
 */
@QuartetExtendedPluginValue(intf = ILogicalCondition.class, key = AndCondition.TYPE)
public class AndCondition extends ALogicalCondition {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "AND";

	public AndCondition(ICondition... conditions) {
		super(conditions);
	}

	public AndCondition(Collection<? extends ICondition> conditions) {
		super(conditions);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		// Stops at the first unmet condition; the later ones are not evaluated. With no conditions
		// it is always met.
		for (ICondition condition : conditions) {
			if (!condition.evaluate(object)) {
				return false;
			}
		}
		return true;
	}

}
