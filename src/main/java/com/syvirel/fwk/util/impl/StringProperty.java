package com.syvirel.fwk.util.impl;

import com.syvirel.fwk.util.IStringProperty;

/**
 * A property whose name and value are texts.
 */
public class StringProperty implements IStringProperty {

	protected String name;

	protected String value;

	/**
	 * Name and value stay null until set.
	 */
	public StringProperty() {
	}

	public StringProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// A missing name or value prints as "null", for example "a=null".
		return name + "=" + value;
	}

}
