package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.impl.FunctionCall;
import com.syvirel.pivot.mdx.statement.impl.Literal;

/**
 * Reads constants out of expressions.
 */
public class FunctionUtil {

	private FunctionUtil() {
	}

	/**
	 * @param e an expression
	 * @return true if it is a string, a number or NULL (possibly in parentheses, or a negated
	 *         number)
	 */
	public static boolean isLiteralScalar(IExpression e) {
		// Unwrapping first makes "(5)" and "((5))" count as literals.
		e = unwrap(e);
		if (e instanceof Literal) {
			final Literal.Type t = ((Literal) e).getType();
			return t == Literal.Type.STRING || t == Literal.Type.NUMERIC || t == Literal.Type.NULL;
		}
		return false;
	}

	/**
	 * @param e an expression that {@link #isLiteralScalar(IExpression)} accepts
	 * @return its value (String, Integer, Double or null)
	 * @throws IllegalArgumentException if it is no constant
	 */
	public static Object asLiteralScalar(IExpression e) {
		final IExpression u = unwrap(e);
		// The unwrapped expression is tested and read, while the message shows the expression as
		// given.
		if (!isLiteralScalar(u)) {
			throw new IllegalArgumentException("Not a constant: " + e);
		}
		return ((Literal) u).getValue();
	}

	/**
	 * @param e an expression that {@link #isLiteralScalar(IExpression)} accepts
	 * @return its value as a string, null for NULL
	 */
	public static String asLiteralString(IExpression e) {
		final Object v = asLiteralScalar(e);
		// NULL gives null rather than the text "null". Numbers give their toString form.
		return v == null ? null : v.toString();
	}

	/** Removes the parentheses around a single expression. */
	protected static IExpression unwrap(IExpression e) {
		// Only parentheses around exactly one argument are removed, repeatedly for nesting. A
		// parenthesized tuple such as "(a, b)" has two arguments and is kept.
		while (e instanceof FunctionCall && ((FunctionCall) e).getSyntax() == FunctionCall.Syntax.Parentheses
				&& ((FunctionCall) e).getArgumentCount() == 1) {
			e = ((FunctionCall) e).getArgument(0);
		}
		return e;
	}

}
