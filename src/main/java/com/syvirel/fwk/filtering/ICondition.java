package com.syvirel.fwk.filtering;

import java.io.Serializable;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * A condition that objects meet or not. Its type is its plugin key.
 */
public interface ICondition extends IExtendedPluginValue, Serializable {

	/**
	 * @param object the object to test
	 * @return true if the object meets the condition
	 */
	boolean evaluate(Object object);

}
