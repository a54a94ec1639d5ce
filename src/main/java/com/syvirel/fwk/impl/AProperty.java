package com.syvirel.fwk.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Base property holding a name and an expression. The chain of a property is made of one
 * {@link Property} per dot-separated element of its expression.
 */
public abstract class AProperty implements IProperty {

	private static final long serialVersionUID = -4718050938468917441L;

	/** Separator of the elements of an expression */
	public static final String SEPARATOR = ".";

	protected String name;

	protected String expression;

	protected AProperty() {
	}

	protected AProperty(String name, String expression) {
		this.name = name;
		this.expression = expression;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public List<IProperty> getPropertyChain() {
		if (expression == null) {
			return Collections.emptyList();
		}
		// Only dots separate elements here, e.g. "a.b.c" gives three properties a, b and c.
		// Trailing empty elements are dropped by split.
		final String[] elements = expression.split("\\.");
		if (elements.length == 1) {
			// A single element gives this property itself, keeping its name and type, rather than
			// a new one.
			return Collections.<IProperty>singletonList(this);
		}
		final List<IProperty> chain = new ArrayList<>(elements.length);
		for (String element : elements) {
			chain.add(new Property(element.trim()));
		}
		return chain;
	}

	@Override
	public AProperty clone() {
		try {
			// Shallow copy: the fields of the copy refer to the same objects.
			return (AProperty) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		// The class takes part in hash and equality, so two classes with the same name and
		// expression never match.
		return Objects.hash(getClass(), name, expression);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final AProperty other = (AProperty) obj;
		return Objects.equals(name, other.name) && Objects.equals(expression, other.expression);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + name + ", expression=" + expression + "]";
	}

}
