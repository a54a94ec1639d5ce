package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IExpressionVisitor;

/**
 * An identifier resolved against a cube: it holds the cube element (dimension, hierarchy,
 * level, member, named set or member property) the identifier names.
 */
public class ResolvedElement implements IExpression {

	/** The element. */
	protected final IMdxOlapElement element;

	/** The identifier as written. */
	protected final IExpression source;

	public ResolvedElement(IMdxOlapElement element, IExpression source) {
		this.element = element;
		this.source = source;
	}

	/** @return the element */
	public IMdxOlapElement getElement() {
		return element;
	}

	/** @return the identifier as written */
	public IExpression getSource() {
		return source;
	}

	@Override
	public <T> T accept(IExpressionVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the element, never the source, so two identifiers written
		// differently but naming the same element are equal.
		return obj instanceof ResolvedElement && element.equals(((ResolvedElement) obj).element);
	}

	@Override
	public int hashCode() {
		return element.hashCode();
	}

	@Override
	public String toString() {
		// This prints the identifier as written when there is one, and falls back to the element
		// when source is null.
		return source != null ? source.toString() : element.toString();
	}

}
