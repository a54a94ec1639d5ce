package com.syvirel.pivot.mdx.statement;

/**
 * A node of an MDX expression tree: literals, identifiers, function calls and, once a statement
 * is resolved against a cube, the cube elements the identifiers name.
 */
public interface IExpression {

	/**
	 * Visits this expression.
	 *
	 * @param visitor the visitor
	 * @return what the visitor returns for this node
	 */
	<T> T accept(IExpressionVisitor<T> visitor);

}
