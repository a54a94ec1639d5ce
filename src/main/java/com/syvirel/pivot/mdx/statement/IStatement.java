package com.syvirel.pivot.mdx.statement;

/**
 * An MDX statement, as the parser produces it.
 */
public interface IStatement {

	/**
	 * The kinds of MDX statements.
	 */
	enum StatementType {
		/** SELECT ... FROM ... */
		SELECT,
		/** DRILLTHROUGH SELECT ... */
		DRILLTHROUGH,
		/** CREATE MEMBER / CREATE SET */
		CREATE,
		/** UPDATE (a create of an existing formula) */
		UPDATE,
		/** DROP MEMBER / DROP SET */
		DROP,
		/** REFRESH CUBE */
		REFRESH
	}

	/**
	 * @return the kind of this statement
	 */
	StatementType getType();

}
