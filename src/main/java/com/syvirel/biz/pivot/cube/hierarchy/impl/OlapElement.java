package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;

import java.util.Properties;

/**
 * Base class of the named elements of a cube (members, hierarchies): a name and properties.
 */
public abstract class OlapElement implements IOlapElement {
	private static final long serialVersionUID = 3964106093745880302L;

	/** The name of the element. */
	protected final String name;

	/** The properties of the element, may be null. */
	protected Properties properties;

	/**
	 * Builds an element without properties.
	 *
	 * @param name the name of the element
	 */
	public OlapElement(String name) {
		this(name, null);
	}

	/**
	 * Builds an element.
	 *
	 * @param name the name of the element
	 * @param properties its properties, may be null
	 */
	public OlapElement(String name, Properties properties) {
		// No check is made here; HierarchyInfo rejects null and empty names only after this runs.
		this.name = name;
		// The object given is kept, not copied, and unlike name this field is not final.
		this.properties = properties;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}
}
