package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.ICondition;

/**
 * Holder for {@link ICondition}
 *
 */
public class IConditionHolder {

	/** ICondition instance */
	public ICondition heldcondition;
}
