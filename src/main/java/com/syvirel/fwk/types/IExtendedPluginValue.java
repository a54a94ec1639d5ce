package com.syvirel.fwk.types;

/**
 * An object built through an extended plugin. Its type is the key it was registered under.
 */
public interface IExtendedPluginValue {

	/** @return the type (plugin key) of this object */
	String getType();

}
