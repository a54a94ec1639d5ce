package com.syvirel.pivot.mdx.statement;

/**
 * The FROM clause of a select statement.
 */
public interface IFromClause {

	/** @return the name of the cube the select reads */
	String getCube();

}
