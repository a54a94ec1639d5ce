package com.syvirel.pivot.mdx.statement;

/**
 * <code>CREATE [SESSION] MEMBER|SET|KPI [cube].name AS expression, properties</code>, and its
 * UPDATE form.
 */
public interface ICreateStatement extends IStatement {

	/** @return the name of the cube the element is created in */
	String getCubeName();

	/** @return what is created */
	IFormulaSpecification.DefinedType getDefinedType();

	/** @return the formula, its name without the cube */
	IFormulaSpecification getFormula();

	/** @return true if SESSION was written */
	boolean isSession();

}
