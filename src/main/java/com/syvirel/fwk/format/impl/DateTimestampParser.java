package com.syvirel.fwk.format.impl;

import java.util.Date;

import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Parses a timestamp (milliseconds since the epoch) into a {@link Date}.
 */
@QuartetPluginValue(intf = IParser.class)
public class DateTimestampParser extends PluginValue implements IParser<Date> {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String KEY = "DATE_TIMESTAMP";

	@Override
	public Object key() {
		return KEY;
	}

	@Override
	public String description() {
		return "Parses a timestamp in milliseconds into a date";
	}

	@Override
	public Date parse(CharSequence text) {
		// Surrounding whitespace is trimmed. Non-numeric or out-of-range text throws
		// NumberFormatException.
		return new Date(Long.parseLong(text.toString().trim()));
	}

}
