package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IExpressionVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A call of an MDX function. Operators, braces, parentheses and the <code>.Members</code> style
 * properties are function calls too, told apart by their {@link Syntax}.
 */
public class FunctionCall implements IExpression {

	/**
	 * How a function is written.
	 */
	public enum Syntax {
		/** <code>Name(arg, ...)</code> */
		Function,
		/** <code>arg.Name</code> */
		Property,
		/** <code>arg.Name(arg, ...)</code> */
		Method,
		/** <code>arg op arg</code> */
		Infix,
		/** <code>op arg</code> */
		Prefix,
		/** <code>{arg, ...}</code> */
		Braces,
		/** <code>(arg, ...)</code> */
		Parentheses,
		/** <code>CASE ... END</code> */
		Case
	}

	/** Name of the function, as written (operators: their symbol, braces: "{}", parentheses: "()"). */
	protected final String name;

	/** How it is written. */
	protected final Syntax syntax;

	/** Arguments (for Property and Method, the first is the object). */
	protected final List<IExpression> arguments;

	public FunctionCall(String name, Syntax syntax, List<IExpression> arguments) {
		this.name = name;
		this.syntax = syntax;
		// The arguments are copied into a list of our own, so setArgument can replace them in
		// place without touching the caller's list.
		this.arguments = new ArrayList<>(arguments);
	}

	/** @return the name of the function */
	public String getName() {
		return name;
	}

	/** @return how the function is written */
	public Syntax getSyntax() {
		return syntax;
	}

	/** @return the arguments */
	public List<IExpression> getArguments() {
		// Read-only view: arguments change only through setArgument.
		return Collections.unmodifiableList(arguments);
	}

	/** @return the argument at index i */
	public IExpression getArgument(int i) {
		return arguments.get(i);
	}

	/** @return the number of arguments */
	public int getArgumentCount() {
		return arguments.size();
	}

	/**
	 * Replaces an argument (the resolver replaces the identifiers it resolves).
	 */
	public void setArgument(int i, IExpression argument) {
		arguments.set(i, argument);
	}

	/**
	 * @param n a name
	 * @return true if this call has that name, case-insensitive
	 */
	public boolean is(String n) {
		return name.equalsIgnoreCase(n);
	}

	@Override
	public <T> T accept(IExpressionVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FunctionCall)) {
			return false;
		}
		FunctionCall o = (FunctionCall) obj;
		// Names compare ignoring case, like is(String).
		return syntax == o.syntax && name.equalsIgnoreCase(o.name) && arguments.equals(o.arguments);
	}

	@Override
	public int hashCode() {
		// The name is upper-cased here so that calls equal by a case-insensitive name also hash
		// the same.
		return name.toUpperCase().hashCode() * 31 + arguments.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		switch (syntax) {
		case Braces:
			sb.append('{');
			appendArgs(sb, 0);
			sb.append('}');
			break;
		case Parentheses:
			sb.append('(');
			appendArgs(sb, 0);
			sb.append(')');
			break;
		case Property:
			sb.append(arguments.get(0)).append('.').append(name);
			break;
		case Method:
			sb.append(arguments.get(0)).append('.').append(name).append('(');
			appendArgs(sb, 1);
			sb.append(')');
			break;
		case Infix:
			// Operators print as left-associative. The right operand is bracketed even at equal
			// precedence: (a - b) - c prints as a - b - c, but a - (b - c) keeps its parentheses.
			appendOperand(sb, arguments.get(0), precedence(this), false);
			sb.append(' ').append(name).append(' ');
			appendOperand(sb, arguments.get(1), precedence(this), true);
			break;
		case Prefix:
			// IS NULL is stored as a prefix call but written after its operand.
			if (is("IS NULL")) {
				appendOperand(sb, arguments.get(0), precedence(this), false);
				sb.append(" IS NULL");
			} else {
				// Word operators need a space and symbols do not: "NOT x" but "-x".
				sb.append(name).append(Character.isLetter(name.charAt(0)) ? " " : "");
				appendOperand(sb, arguments.get(0), precedence(this), false);
			}
			break;
		case Case:
			// arguments: the tested value (empty for a searched CASE), WHEN and THEN pairs, the ELSE
			// (empty if none)
			sb.append("CASE");
			// Arguments: [tested value or empty, WHEN1, THEN1, ..., ELSE or empty]. So n WHEN
			// pairs make 2n + 2 arguments, e.g. one pair gives 4.
			if (!isEmptyArgument(arguments.get(0))) {
				sb.append(' ').append(arguments.get(0));
			}
			// Pairs start at index 1 and stop before the last argument, which is always the ELSE
			// slot.
			for (int i = 1; i + 1 < arguments.size(); i += 2) {
				sb.append(" WHEN ").append(arguments.get(i)).append(" THEN ").append(arguments.get(i + 1));
			}
			if (!isEmptyArgument(arguments.get(arguments.size() - 1))) {
				sb.append(" ELSE ").append(arguments.get(arguments.size() - 1));
			}
			sb.append(" END");
			break;
		default:
			sb.append(name).append('(');
			appendArgs(sb, 0);
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * @return how tightly an operator binds (higher binds tighter), for printing without changing
	 *         the meaning
	 */
	protected static int precedence(IExpression e) {
		if (!(e instanceof FunctionCall)) {
			// Literals, identifiers and resolved elements bind tightest and are never bracketed.
			return Integer.MAX_VALUE;
		}
		final FunctionCall f = (FunctionCall) e;
		if (f.syntax == Syntax.Prefix) {
			// NOT (3) binds looser than comparisons (4), so NOT a = b prints without brackets.
			// Other prefix operators such as unary minus bind at 7.
			return f.is("NOT") ? 3 : f.is("IS NULL") ? 4 : 7;
		}
		// Function, method, property, brace, parenthesis and CASE forms are self-delimited and
		// bind tightest.
		if (f.syntax != Syntax.Infix) {
			return Integer.MAX_VALUE;
		}
		switch (f.name.toUpperCase()) {
		case "OR":
		case "XOR":
			return 1;
		case "AND":
			return 2;
		case "+":
		case "-":
		case "||":
			return 5;
		case "*":
		case "/":
			return 6;
		case ":":
			// The range operator binds tighter than any other infix operator.
			return 8;
		default:
			// Comparisons and any other infix operator fall here, between AND and the additive
			// operators.
			return 4;
		}
	}

	protected static void appendOperand(StringBuilder sb, IExpression operand, int precedence, boolean right) {
		final int p = precedence(operand);
		if (p < precedence || (right && p == precedence)) {
			sb.append('(').append(operand).append(')');
		} else {
			sb.append(operand);
		}
	}

	protected static boolean isEmptyArgument(IExpression e) {
		return e instanceof Literal && ((Literal) e).isEmpty();
	}

	protected void appendArgs(StringBuilder sb, int from) {
		for (int i = from; i < arguments.size(); i++) {
			if (i > from) {
				sb.append(", ");
			}
			sb.append(arguments.get(i));
		}
	}

}
