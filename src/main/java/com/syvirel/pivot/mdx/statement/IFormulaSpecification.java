package com.syvirel.pivot.mdx.statement;

import java.util.Map;

/**
 * A formula: <code>MEMBER name AS expression, property = value ...</code> or
 * <code>SET name AS expression</code> in a WITH clause or a CREATE statement.
 */
public interface IFormulaSpecification {

	/**
	 * What a formula defines.
	 */
	enum DefinedType {
		/** A calculated member. */
		Member,
		/** A named set. */
		Set,
		/** A key performance indicator. */
		Kpi
	}

	/** @return what the formula defines */
	DefinedType getDefinedType();

	/** @return the name of the defined element */
	ICompoundIdentifier getName();

	/** @return the expression of the formula */
	IExpression getExpression();

	/** @return the properties of the formula, by upper case name, in the order written */
	Map<String, IExpression> getProperties();

	/**
	 * @param name name of a property, case-insensitive
	 * @return its expression, null if the formula does not give it
	 */
	IExpression getProperty(String name);

}
