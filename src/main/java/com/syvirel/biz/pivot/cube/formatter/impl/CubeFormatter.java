/*
 * Serves captions and formatters from maps handed in at construction, which are kept as given and
 * not copied. A caption is looked for in the dictionary of its type, then in the GENERAL
 * dictionary, and when both miss the name itself is returned.
 */
package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Returns static captions for cube entities.
 * 
 *
 */
public class CubeFormatter extends ACubeFormatter {

	/** Captions */
	protected final Map<String,Map<String,String>> dictionaries;
	/** Formatters */
	protected final Map<String,IFormatter> formatters;

	/**
	 * Constructor
	 */
	public CubeFormatter(Locale locale, String cubeName, Map<String,Map<String,String>> dictionaries, Map<String,IFormatter> formatters) {
		super(locale, cubeName);
		this.dictionaries = dictionaries;
		this.formatters = formatters;
	}

	public Map<String,String> getMeasureCaptions() {
	    return getMap(Type.MEASURES.getType());
	}

	/**
	 * With no dictionary for the type, the GENERAL one is used, or an empty map when that is
	 * absent too, so this never returns null.
	 */
	protected Map<String,String> getMap(String type) {
		return getMap(type, getMap(Type.GENERAL.getType(), Collections.<String,String>emptyMap()));
	}
	
	protected Map<String,String> getMap(String type, Map<String,String> defaultMap) {
		Map<String,String> m = dictionaries.get(type);
		return m != null ? m : defaultMap;
	}
	
	/**
	 * Gives null when no formatter is registered under uniqueName.
	 */
	public IFormatter getFormatter(String uniqueName) {
	    return formatters.get(uniqueName);
	}
	
	@Override
	public Map<String, IFormatter> getFormatters() {
	    return formatters;
	}

	@Override
	protected String getCaption(Type type, String name) {
		// For LEVELS and "Sales" with no match, the lookup recurses once with GENERAL; if that
		// misses too, "Sales" is returned, and the GENERAL check stops further recursion.
		String caption = getMap(type.getType()).get(name);
		
		// If name not found, fall back on general caption, or default to name.
		return null == caption
					? type == Type.GENERAL ? name : getCaption(Type.GENERAL, name)
					: caption;
	}
	
	
}
