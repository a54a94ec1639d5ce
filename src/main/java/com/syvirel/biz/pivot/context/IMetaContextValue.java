package com.syvirel.biz.pivot.context;

import java.util.Map;

/**
 * Context value that can alter other context values (among which itself at the end).
 * 
 * This interface should be used only for context values that require internal information to add/remove
 * values from the context. It may include values from application specific plugin only, so that a dependency from the server to the UI won't be created.
 * 
 *
 */
public interface IMetaContextValue extends IContextValue {

	/**
	 * Method to override that takes the context as input parameter and
	 * alters its content.
	 * 
	 * @param contextValues
	 */
	void alter(Map<Class<? extends IContextValue>, IContextValue> contextValues);
	

}
