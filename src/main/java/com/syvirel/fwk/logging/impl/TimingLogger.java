/*
 * Logs a timing as one serialized record. It uses a string serializer that is looked up once from
 * the registry under the plugin key. Each record is logged at the requested level and attributed
 * to the class and method that called logQueryTime. A helper collapses doubled double quotes back
 * to single ones.
 */
package com.syvirel.fwk.logging.impl;

import com.selsaren.msg.serialization.IStringSerializer;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.serialization.SerializerException;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Static class used to log various timings, using a specific format
 *
 *
 */
@Deprecated
public class TimingLogger {

	public final static Logger LOGGER = Logger.getLogger(TimingLogger.class.getName());

	protected static final String DOUBLE_QUOTE_CHAR = "\"";
	protected static final String ESCAPED_DOUBLE_QUOTE_CHAR = "\"\"";

	protected static final String SERIALIZER_PLUGIN_KEY = "JsonLogSerializer";

	/**
	 * Resolved once when the class loads; if this is null, logQueryTime does nothing at all.
	 */
	protected static final IStringSerializer serializer = Registry
		.getPlugin(IStringSerializer.class)
		.valueOf(SERIALIZER_PLUGIN_KEY);

	private TimingLogger() {
		// Static class : disable construction
	}

	public static void logQueryTime(Level loggingLevel, ATiming timing) {
		if (serializer != null) {
			try {
				StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
				// On typical JVMs, index 0 is getStackTrace and 1 is this method, so 2 is its
				// direct caller; calling through a wrapper would credit the wrapper instead.
				StackTraceElement parentSE = stackTraceElements[2]; // the caller of this method

				LOGGER.logp(loggingLevel,
					parentSE.getClassName(),
					parentSE.getMethodName(),
					serializer.serialize(timing));
			} catch (SerializerException e) {
				// Only a serialization failure is caught, and it is logged as a warning rather
				// than thrown to the caller.
				LOGGER.log(Level.WARNING, "Could not log query time: exception occured during serialization", e);
			}
		}
	}

	/**
	 * Replace every 2 successive double quotes by a single one
	 */
	public static String unformatDoubleQuotes(String json) {
		// The input is trimmed, and Pattern.quote makes the pair match literally; for example, `
		// {""k"":1} ` becomes `{"k":1}`.
		return json.trim().replaceAll(Pattern.quote(ESCAPED_DOUBLE_QUOTE_CHAR), DOUBLE_QUOTE_CHAR);
	}
}
