package com.syvirel.pivot.mdx.meta;

import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

/**
 * An element defined by a formula: a calculated member or a named set.
 */
public interface IHasFormulaSpecification {

	/** @return the formula */
	IFormulaSpecification getFormula();

	/**
	 * @param property name of a property of the formula, case-insensitive
	 * @return its expression, null if the formula does not give it
	 */
	IExpression getProperty(String property);

}
