package com.selsaren.util.impl;

import java.util.Properties;

/**
 * {@link Properties} helpers.
 */
public class QfsProperties {

	private QfsProperties() {}

	/**
	 * Copies properties, including the defaults they fall back on, so that changing the copy
	 * leaves the original untouched.
	 *
	 * @param properties the properties, may be null
	 * @return the copy, null for null properties
	 */
	public static Properties clone(Properties properties) {
		if (properties == null) {
			return null;
		}
		final Properties copy = new Properties();
		// stringPropertyNames includes the keys of the defaults, so their values become plain
		// entries of the copy, which needs no defaults.
		for (String name : properties.stringPropertyNames()) {
			copy.setProperty(name, properties.getProperty(name));
		}
		// Entries whose key or value is not a string are not seen by stringPropertyNames
		copy.putAll(properties);
		return copy;
	}

}
