package com.syvirel.fwk.types.impl;

import java.io.Serializable;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Base class of plugin values. A value whose key is fixed may keep it in {@link #key}, given by
 * {@link #getKey()}. A value is shown by its key.
 */
public abstract class PluginValue implements IPluginValue, Serializable {

	private static final long serialVersionUID = -2580254939779563436L;

	/** The key of this value, for values that keep it in a field */
	protected String key;

	/** @return the key of this value as a text */
	public String getKey() {
		// Gives the field, which stays null in a subclass that answers key() otherwise.
		return key;
	}

	@Override
	public String description() {
		// Uses key() rather than the field, so values that compute their key are shown by it.
		return String.valueOf(key());
	}

	@Override
	public String toString() {
		return String.valueOf(key());
	}

}
