package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Simple context value translator to use when the stored value is a simple string.
 * No conversion to/from string is required.
 * 
 *
 */
public abstract class StringContextValueTranslator<C extends IContextValue> extends SimpleContextValueTranslator<String, C> {
	
	/** Serial version UID. */
	private static final long serialVersionUID = -2075271411589857405L;

	@Override
	protected String format(String content) {
		// Both directions are identity conversions, so any string, including an empty one,
		// round-trips unchanged.
		return content;
	}

	@Override
	protected String parse(String property) {
		return property;
	}
	
	public Map<String, String> getAvailableProperties() {
		// This returns an immutable one-entry map from the key to "ALL".
		return Collections.singletonMap(getKey(), "ALL");
	}


	
	

}
