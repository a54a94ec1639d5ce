package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;

/**
 * Formats an object with its {@code toString}; null gives null.
 */
@QuartetExtendedPluginValue(intf = IFormatter.class, key = ToStringFormatter.TYPE)
public class ToStringFormatter implements IFormatter {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "TO_STRING";

	/** Shared instance */
	public static final ToStringFormatter INSTANCE = new ToStringFormatter();

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String format(Object object) {
		// Null stays null rather than becoming the text "null", as in the other formatters.
		return object == null ? null : object.toString();
	}

}
