package com.syvirel.fwk.format.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IPatternFormatter;

/**
 * Formats dates with a {@link SimpleDateFormat} pattern in a locale. It formats {@link Date},
 * {@link Calendar}, a number of milliseconds since the epoch and the java.time values; any other
 * object gives its {@code toString}, and null gives null.
 */
@QuartetExtendedPluginValue(intf = IFormatter.class, key = DateFormatter.TYPE)
public class DateFormatter extends ALocalizable implements IPatternFormatter {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "DATE";

	/** Pattern used when none is given */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

	protected final String pattern;

	public DateFormatter(Locale locale) {
		this(locale, DEFAULT_PATTERN);
	}

	public DateFormatter(Locale locale, String pattern) {
		super(locale);
		this.pattern = pattern;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getPattern() {
		return pattern;
	}

	@Override
	public String format(Object object) {
		if (object == null) {
			return null;
		}
		// A new SimpleDateFormat is built on every call, even for java.time values. The pattern
		// must therefore also be valid for SimpleDateFormat.
		final DateFormat format = new SimpleDateFormat(pattern, locale);
		if (object instanceof Date) {
			return format.format((Date) object);
		} else if (object instanceof Calendar) {
			return format.format(((Calendar) object).getTime());
		} else if (object instanceof Long) {
			return format.format(new Date((Long) object));
		} else if (object instanceof TemporalAccessor) {
			// The system zone lets an Instant, which has no zone of its own, be formatted with
			// date fields.
			return DateTimeFormatter.ofPattern(pattern, locale).withZone(ZoneId.systemDefault())
					.format((TemporalAccessor) object);
		}
		return object.toString();
	}

}
