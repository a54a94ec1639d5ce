package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.IMatchingCondition;

/**
 * Met by the objects greater than or equal to the parameter. A null object never meets it.
 */
@QuartetExtendedPluginValue(intf = IMatchingCondition.class, key = GreaterEqualCondition.TYPE)
public class GreaterEqualCondition extends AMatchingCondition {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "GREATEREQUAL";

	public GreaterEqualCondition(Object matchingParameter) {
		super(matchingParameter);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		// Null is tested first because compareToParameter throws on it. Equal values of different
		// number classes, such as 3 and 3.0, meet it.
		return object != null && compareToParameter(object) >= 0;
	}

}
