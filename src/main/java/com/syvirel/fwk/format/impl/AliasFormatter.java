package com.syvirel.fwk.format.impl;

import java.util.Map;

import com.syvirel.fwk.format.IFormatter;

/**
 * Formats an object by its alias: the text of the object is looked up in a dictionary of
 * aliases, and kept as it is when it has none. Null gives null.
 */
public class AliasFormatter implements IFormatter {

	private static final long serialVersionUID = 1L;

	/** Type of the alias formatter */
	public static final String TYPE = "ALIAS";

	protected final Map<String, String> aliases;

	public AliasFormatter(Map<String, String> aliases) {
		this.aliases = aliases;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String format(Object object) {
		if (object == null) {
			return null;
		}
		final String text = object.toString();
		// A null dictionary means no aliases. Keys are matched against the toString of the object.
		final String alias = aliases == null ? null : aliases.get(text);
		// A missing alias, or a key mapped to null, keeps the text unchanged.
		return alias == null ? text : alias;
	}

}
