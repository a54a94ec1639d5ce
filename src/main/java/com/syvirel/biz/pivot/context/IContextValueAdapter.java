package com.syvirel.biz.pivot.context;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Boundary for a Plugin type able to decode and encode context value to and from a flatten 
 * properties {@link Map}. This plugin is mainly used on Query transaction reception 
 * (in order to build the query context) and on the UI side (to send context values to the server). 
 * 
 *
 */
public interface IContextValueAdapter {
	
	/**
	 * Return the list of implemented interfaces. 
	 * 
	 * @return the list of implemented interfaces.
	 */
	public Set<Class<? extends IContextValue>> getSupportedInterfaces();
	
	/**
	 * Return the list of handled keys.
	 * 
	 * Handled keys must be unique for each adapter.
	 * 
	 * @return the list of handled keys.
	 */
	public Set<String> getSupportedKeys();
	
	/**
	 * Translates flattened string based properties into a context value object.
	 * 
	 * @param properties key/value pairs to be translated (either set by the UI or set additional query properties)
	 * 
	 * @return The encoded context value object (may be several objects, only one object has to be translated for each interface).
	 * @throws ContextValueTranslationException 
	 */
	public List<IContextValue> decode(Map<String, String> properties) throws ContextValueTranslationException;
	
	/**
	 * Encodes context value into properties.
	 * 
	 * @param contextValues the contextValues.
	 * @param properties the properties to fill.
	 */
	public void encode(List<? extends IContextValue> contextValues, Map<String, String>  properties);

}
