package com.syvirel.fwk.format;

import java.io.Serializable;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * Turns objects into text. Its type is its plugin key.
 */
public interface IFormatter extends IExtendedPluginValue, Serializable {

	/**
	 * @param object the object to format
	 * @return the text of the object
	 */
	String format(Object object);

}
