package com.syvirel.fwk.filtering;

/**
 * A condition combining other conditions (AND, OR, NOT...).
 */
public interface ILogicalCondition extends ICondition {

	/** @return the combined conditions */
	ICondition[] getConditions();

}
