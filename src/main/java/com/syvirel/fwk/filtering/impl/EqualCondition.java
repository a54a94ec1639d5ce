package com.syvirel.fwk.filtering.impl;

import java.util.Objects;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.IMatchingCondition;

/**
 * Met by the objects equal to the parameter. Numbers are equal when their values are.
 */
@QuartetExtendedPluginValue(intf = IMatchingCondition.class, key = EqualCondition.TYPE)
public class EqualCondition extends AMatchingCondition {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "EQUAL";

	public EqualCondition(Object matchingParameter) {
		super(matchingParameter);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		// Numbers go through compareToParameter, so Integer 1 meets EQUAL(1.0), which
		// Objects.equals would reject. A null object meets only a null parameter.
		if (object instanceof Number && matchingParameter instanceof Number) {
			return compareToParameter(object) == 0;
		}
		return Objects.equals(object, matchingParameter);
	}

}
