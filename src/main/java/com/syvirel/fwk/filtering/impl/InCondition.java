package com.syvirel.fwk.filtering.impl;

import java.util.Collection;
import java.util.HashSet;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.IMatchingCondition;

/**
 * Met by the objects belonging to the collection given as parameter.
 */
@QuartetExtendedPluginValue(intf = IMatchingCondition.class, key = InCondition.TYPE)
public class InCondition extends AMatchingCondition {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "IN";

	public InCondition(Collection<?> values) {
		// The values are copied into a HashSet: duplicates collapse and later changes to the given
		// collection have no effect. contains uses equals, so Long 1 does not match Integer 1.
		super(new HashSet<Object>(values));
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		return ((Collection<?>) matchingParameter).contains(object);
	}

}
