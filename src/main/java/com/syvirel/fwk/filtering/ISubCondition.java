package com.syvirel.fwk.filtering;

/**
 * A condition applied to a value read on the tested object by an accessor.
 */
public interface ISubCondition extends ICondition {

	/** @return the accessor reading the tested value */
	IAccessor getAccessor();

	/** @return the condition the read value must meet */
	ICondition getCondition();

}
