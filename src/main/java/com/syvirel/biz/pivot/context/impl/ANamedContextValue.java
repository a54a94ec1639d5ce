package com.syvirel.biz.pivot.context.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base class of the context values that hold a name: two values are equal when they are of the
 * same class and have the same name.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ANamedContextValue extends AContextValue {
	private static final long serialVersionUID = -2148307529216330472L;

	/** The name. */
	@XmlAttribute(name = "name")
	protected String name;

	/** Builds a value without name. */
	protected ANamedContextValue() {
	}

	/**
	 * Builds a value.
	 *
	 * @param name the name
	 */
	protected ANamedContextValue(String name) {
		this.name = name;
	}

	/** @return the name */
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0 and equals only another null name, so all unnamed values of one
		// class are equal.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The classes must match exactly: two different subclasses with the same name are never
		// equal.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return java.util.Objects.equals(name, ((ANamedContextValue) obj).name);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + "]";
	}
}
