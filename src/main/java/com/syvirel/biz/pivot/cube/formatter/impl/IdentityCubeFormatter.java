/*
 * Formatter with no dictionaries: every caption is the name passed in, the locale is the JVM
 * default, and no formatters exist.
 */
package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Identity formatter, return default captions
 * 
 *
 */
public class IdentityCubeFormatter extends ACubeFormatter {

	public IdentityCubeFormatter(String cubeName) {
		super(Locale.getDefault(), cubeName);
	}

	@Override
	public Map<String, String> getMeasureCaptions() {
		return Collections.emptyMap();
	}
	
	@Override
	public Map<String, IFormatter> getFormatters() {
	    return Collections.emptyMap();
	}

	@Override
	public IFormatter getFormatter(String uniqueName) {
		// Returns null, which CubeFormatter also gives for an unknown unique name.
		return null;
	}

	@Override
	protected String getCaption(Type type, String name) {
		return name;
	}

		
}
