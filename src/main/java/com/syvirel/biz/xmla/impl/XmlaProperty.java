package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IXmlaProperty;
import com.syvirel.biz.xmla.IXmlaSimpleType;

import java.util.Locale;

/**
 * An XMLA property: its name, description, type, access, usage and default value. Its key is the
 * name in upper case, so that property names are found whatever their case.
 */
public class XmlaProperty implements IXmlaProperty {

	private static final long serialVersionUID = 3166395329016744364L;

	/** Name */
	protected final String name;

	/** Description */
	protected final String description;

	/** Type of the values */
	protected final IXmlaSimpleType<?> type;

	/** Access */
	protected final AccessType accessType;

	/** Requests that accept the property */
	protected final Usage usage;

	/** Whether the property is required */
	protected final boolean required;

	/** Default value */
	protected final Object defaultValue;

	/**
	 * Constructor
	 * 
	 * @param name the name
	 * @param description the description
	 * @param type the type of the values
	 * @param accessType the access
	 * @param usage the requests that accept the property
	 * @param required whether the property is required
	 * @param defaultValue the default value, may be null
	 */
	public XmlaProperty(String name, String description, IXmlaSimpleType<?> type, AccessType accessType, Usage usage,
			boolean required, Object defaultValue) {
		// The default value must be of the class that type.fromString returns, or null. A mismatch
		// shows up only as a ClassCastException when the default is read.
		this.name = name;
		this.description = description;
		this.type = type;
		this.accessType = accessType;
		this.usage = usage;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	@Override
	public IXmlaSimpleType<?> getType() {
		return type;
	}

	@Override
	public AccessType getAccessType() {
		return accessType;
	}

	@Override
	public boolean getIsRequired() {
		return required;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public Usage getUsage() {
		return usage;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String key() {
		// A fixed locale keeps case folding independent of the default locale. For example,
		// "Catalog" gives "CATALOG" everywhere.
		return name.toUpperCase(Locale.ENGLISH);
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public String toString() {
		// Only the name, unlike XmlaPropertyOverride, which also prints its value.
		return name;
	}

}
