package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IExpressionVisitor;

/**
 * A constant of an MDX expression: a string, a number, NULL, a symbol (a flag such as ASC or
 * RECURSIVE) or an empty argument.
 */
public class Literal implements IExpression {

	/**
	 * Kinds of literals.
	 */
	public enum Type {
		/** 'text' or "text". */
		STRING,
		/** 12, 1.5, 1e3. */
		NUMERIC,
		/** NULL. */
		NULL,
		/** A bare keyword used as a flag. */
		SYMBOL,
		/** An argument left empty (e.g. the slicer of a select without WHERE). */
		EMPTY
	}

	/** Shared NULL literal. */
	public static final Literal NULL = new Literal(Type.NULL, null);

	/** Shared empty argument. */
	protected static final Literal EMPTY = new Literal(Type.EMPTY, null);

	/** Kind of this literal. */
	protected final Type type;

	/** Value: a String, a Double or Integer, null for NULL and empty. */
	protected final Object value;

	protected Literal(Type type, Object value) {
		this.type = type;
		this.value = value;
	}

	/** @return an empty argument */
	public static Literal createEmptyArgument() {
		// A single shared instance is returned. Equality goes by type and value anyway, so every
		// empty argument compares equal.
		return EMPTY;
	}

	/** @return a string literal */
	public static Literal createString(String value) {
		return new Literal(Type.STRING, value);
	}

	/** @return a symbol literal */
	public static Literal createSymbol(String value) {
		return new Literal(Type.SYMBOL, value);
	}

	/** @return a number literal: an Integer when the value is a whole int, a Double otherwise */
	public static Literal createNumber(Number value) {
		// The number is stored as given, with no conversion, so Integer 1 and Double 1.0 make
		// literals that are not equal.
		return new Literal(Type.NUMERIC, value);
	}

	/** @return the kind of this literal */
	public Type getType() {
		return type;
	}

	/** @return the value of this literal */
	public Object getValue() {
		return value;
	}

	/** @return true if this is an empty argument */
	public boolean isEmpty() {
		return type == Type.EMPTY;
	}

	@Override
	public <T> T accept(IExpressionVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Literal)) {
			return false;
		}
		Literal o = (Literal) obj;
		// NULL and EMPTY both hold a null value and are told apart only by their type.
		return type == o.type && (value == null ? o.value == null : value.equals(o.value));
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		switch (type) {
		case STRING:
			// Strings always print between double quotes, with embedded double quotes doubled: say
			// "hi" gives "say ""hi""".
			return "\"" + ((String) value).replace("\"", "\"\"") + "\"";
		case NULL:
			return "NULL";
		case EMPTY:
			// An empty argument prints nothing, leaving a blank slot in argument lists.
			return "";
		default:
			// Numbers and symbols print their value as it is, so a Double 1.0 prints "1.0".
			return String.valueOf(value);
		}
	}

}
