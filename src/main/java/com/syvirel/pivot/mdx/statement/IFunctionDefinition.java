package com.syvirel.pivot.mdx.statement;

/**
 * One form (syntax and parameters) of an MDX function.
 */
public interface IFunctionDefinition {

	/** @return the category of this form */
	FunctionCategory getCategory();

	/** @return the parameters of this form, as written in MDSCHEMA_FUNCTIONS (e.g. "Set1, Set2") */
	String getParametersSignature();

}
