package com.syvirel.fwk.impl;

import java.io.ObjectStreamException;
import java.io.Serializable;

import com.syvirel.fwk.IProperty;

/**
 * Serialized form of a property: its name and expression. Reading it back gives the property
 * built by {@link #createProperty()}.
 */
public abstract class APropertySerializer implements Serializable {

	private static final long serialVersionUID = -8541620264563524780L;

	protected String name;

	protected String expression;

	protected APropertySerializer() {
	}

	protected APropertySerializer(String name, String expression) {
		this.name = name;
		this.expression = expression;
	}

	/** @return the property described by the name and expression */
	protected abstract IProperty createProperty();

	/**
	 * @return the property read back
	 * @throws ObjectStreamException never
	 */
	protected Object readResolve() throws ObjectStreamException {
		// The deserialized serializer is replaced by the property itself.
		return createProperty();
	}

}
