package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpressionVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dotted MDX name, kept as its unquoted parts.
 */
public class CompoundIdentifier implements ICompoundIdentifier {

	/** Unquoted parts. */
	protected final List<String> parts;

	/** For each part, whether it was written between brackets. */
	protected final boolean[] quoted;

	public CompoundIdentifier(List<String> parts, boolean[] quoted) {
		// The parts are copied into a read-only list. The flags array is kept as passed and must
		// have an entry for each part, or printing throws.
		this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
		this.quoted = quoted;
	}

	public CompoundIdentifier(List<String> parts) {
		// Without flags, every part is printed between brackets.
		this(parts, allQuoted(parts.size()));
	}

	protected static boolean[] allQuoted(int n) {
		boolean[] q = new boolean[n];
		java.util.Arrays.fill(q, true);
		return q;
	}

	@Override
	public List<String> getParts() {
		return parts;
	}

	/**
	 * @param i index of a part
	 * @return true if that part was written between brackets
	 */
	public boolean isQuoted(int i) {
		return quoted[i];
	}

	@Override
	public <T> T accept(IExpressionVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use the unquoted parts only, so a part written with or without
		// brackets compares the same.
		return obj instanceof CompoundIdentifier && parts.equals(((CompoundIdentifier) obj).parts);
	}

	@Override
	public int hashCode() {
		return parts.hashCode();
	}

	/**
	 * Quotes a name part: <code>a]b</code> gives <code>[a]]b]</code>.
	 */
	public static String quote(String part) {
		return "[" + part.replace("]", "]]") + "]";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(quoted[i] ? quote(parts.get(i)) : parts.get(i));
		}
		return sb.toString();
	}

}
