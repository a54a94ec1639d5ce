package com.syvirel.fwk.types;

/**
 * A value of a plugin, known by its key.
 */
public interface IPluginValue {

	/** @return the key of this value in its plugin */
	Object key();

	/** @return a description of this value */
	String description();

}
