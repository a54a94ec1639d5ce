package com.syvirel.fwk.filtering.impl;

import java.util.Objects;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.filtering.ISingleAccessor;
import com.syvirel.fwk.impl.Property;

/**
 * Reads the value of one property.
 */
public class SingleAccessor implements ISingleAccessor {

	private static final long serialVersionUID = 1L;

	protected final IProperty property;

	public SingleAccessor(IProperty property) {
		this.property = property;
	}

	/**
	 * @param expression the expression of an introspecting property
	 */
	public SingleAccessor(String expression) {
		this(new Property(expression));
	}

	@Override
	public IProperty getProperty() {
		return property;
	}

	@Override
	public Object getValue(Object object) {
		try {
			return property.getValue(object);
		} catch (QuartetException e) {
			// Wraps the checked exception so that getValue stays unchecked. The message names the
			// expression and the object that could not be read.
			throw new QuartetRuntimeException("Cannot read " + property.getExpression() + " on " + object, e);
		}
	}

	@Override
	public int hashCode() {
		// Hash and equality depend only on the property, so two accessors on equal properties are
		// interchangeable as keys.
		return Objects.hashCode(property);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SingleAccessor && Objects.equals(property, ((SingleAccessor) obj).property);
	}

	@Override
	public String toString() {
		return property.getExpression();
	}

}
