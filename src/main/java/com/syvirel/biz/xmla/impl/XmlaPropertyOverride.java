package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IXmlaProperty;
import com.syvirel.biz.xmla.IXmlaSimpleType;

/**
 * An XMLA property whose default value replaces the one of an underlying property; everything
 * else is the underlying property's.
 */
public class XmlaPropertyOverride implements IXmlaProperty {

	private static final long serialVersionUID = -2430512916632066437L;

	/** The overridden property */
	protected final IXmlaProperty property;

	/** The value that replaces the property's default value */
	protected final Object value;

	/**
	 * Constructor
	 * 
	 * @param property the overridden property
	 * @param value the value that replaces the property's default value
	 */
	public XmlaPropertyOverride(IXmlaProperty property, Object value) {
		// The value should be of the class the property's type reads into, for the same cast
		// reason as XmlaProperty's default.
		this.property = property;
		this.value = value;
	}

	@Override
	public Object getDefaultValue() {
		// Only the default changes; everything else is delegated.
		return value;
	}

	@Override
	public IXmlaSimpleType<?> getType() {
		return property.getType();
	}

	@Override
	public AccessType getAccessType() {
		return property.getAccessType();
	}

	@Override
	public boolean getIsRequired() {
		return property.getIsRequired();
	}

	@Override
	public Usage getUsage() {
		return property.getUsage();
	}

	@Override
	public String name() {
		return property.name();
	}

	@Override
	public String key() {
		// The same key as the overridden property, so the override is found under it and can
		// replace it.
		return property.key();
	}

	@Override
	public String description() {
		return property.description();
	}

	@Override
	public String toString() {
		// Prints name=value, e.g. "Timeout=30", unlike XmlaProperty, which prints the name only.
		return property.name() + "=" + value;
	}

}
