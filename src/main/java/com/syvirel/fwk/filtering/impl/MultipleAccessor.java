package com.syvirel.fwk.filtering.impl;

import java.util.Arrays;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.filtering.IMultipleAccessor;
import com.syvirel.fwk.impl.Property;

/**
 * Reads the values of several properties into an array, in the order of the properties.
 */
public class MultipleAccessor implements IMultipleAccessor {

	private static final long serialVersionUID = 1L;

	protected final IProperty[] properties;

	public MultipleAccessor(IProperty[] properties) {
		// The array is kept as given, not copied. It sets the order of the values read and feeds
		// equals and hashCode.
		this.properties = properties;
	}

	/**
	 * @param expressions the expressions of introspecting properties
	 */
	public MultipleAccessor(String[] expressions) {
		this.properties = new IProperty[expressions.length];
		for (int i = 0; i < expressions.length; i++) {
			properties[i] = new Property(expressions[i]);
		}
	}

	@Override
	public IProperty[] getProperties() {
		return properties;
	}

	@Override
	public Object getValue(Object object) {
		final Object[] values = new Object[properties.length];
		for (int i = 0; i < properties.length; i++) {
			try {
				// The checked QuartetException is wrapped because getValue declares none. The
				// first property that fails stops the read; no partial array is returned.
				values[i] = properties[i].getValue(object);
			} catch (QuartetException e) {
				throw new QuartetRuntimeException("Cannot read " + properties[i].getExpression() + " on " + object, e);
			}
		}
		return values;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(properties);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash depend only on the properties. An empty array gives an empty values
		// array for any object.
		return obj instanceof MultipleAccessor && Arrays.equals(properties, ((MultipleAccessor) obj).properties);
	}

	@Override
	public String toString() {
		return Arrays.toString(properties);
	}

}
