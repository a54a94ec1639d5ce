package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.FunctionCall;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.ResolvedElement;

/**
 * Visitor of the nodes of an MDX expression tree.
 *
 * @param <T> what the visitor returns for each node
 */
public interface IExpressionVisitor<T> {

	/** @return the result for a literal */
	T visit(Literal literal);

	/** @return the result for an identifier not resolved yet */
	T visit(CompoundIdentifier identifier);

	/** @return the result for a function call (operators, braces and parentheses included) */
	T visit(FunctionCall call);

	/** @return the result for a cube element an identifier was resolved into */
	T visit(ResolvedElement element);

}
