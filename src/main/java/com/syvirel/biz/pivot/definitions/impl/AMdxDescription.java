/*
 * Stores a description's attributes in a string map, filled by the constructor or by subclasses
 * through setProperty. Equality, hashing, printing and cloning all depend on that map alone, and
 * the class reports no unresolved imports.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for the description objects.
 */
abstract class AMdxDescription implements IDescription {
	private static final long serialVersionUID = -7960558720190273841L;

	protected static final String UNIQUE_NAME = "name";
	protected static final String EXPRESSION = "expression";

	protected Map<String, String> properties = new HashMap<String, String>(4);

	/** Builds an empty description. */
	public AMdxDescription() {
	}

	/**
	 * Build a new object from the given properties.
	 */
	public AMdxDescription(Map<String, String> properties) {
		this.properties.putAll(properties);
	}

	/**
	 * Set a property.
	 */
	protected void setProperty(String name, String value) {
		// A null value removes the key rather than storing null, so setProperty(EXPRESSION, null)
		// drops any existing expression entry.
		if (null != value) {
			properties.put(name, value);
		} else {
			properties.remove(name);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes keeps two different subclasses unequal even when their maps
		// match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AMdxDescription other = (AMdxDescription) obj;
		if (properties == null) {
			if (other.properties != null) {
				return false;
			}
		} else if (!properties.equals(other.properties)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + properties + "]";
	}

	@Override
	public AMdxDescription clone() {
		try {
			AMdxDescription clone = (AMdxDescription) super.clone();
			if (null != properties) {
				// The clone gets its own map, so setting a property on the clone leaves the
				// original unchanged; the keys and values are immutable strings and can be shared.
				clone.properties = new HashMap<String, String>(properties);
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			return null; // Cannot happen
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}
}
