package com.syvirel.fwk.filtering;

/**
 * A condition comparing objects with a parameter (EQUAL, GREATER, IN, LIKE...).
 */
public interface IMatchingCondition extends ICondition {

	/** @return the parameter objects are compared with */
	Object getMatchingParameter();

}
