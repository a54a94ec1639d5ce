package com.selsaren.monitoring;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Health information about the running program.
 */
public class HealthCheckAgent {

	/** Prefix of the JVM argument limiting the direct memory */
	protected static final String MAX_DIRECT_MEMORY_ARG = "-XX:MaxDirectMemorySize=";

	private HealthCheckAgent() {}

	/**
	 * @return the largest amount of direct (off-heap) memory the program may allocate, in bytes:
	 *         the value of -XX:MaxDirectMemorySize when given, otherwise the maximum heap size,
	 *         which the JVM uses as the default limit
	 */
	public static long getDirectMemorySize() {
		final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
		long size = -1L;
		// When the argument is repeated, the last one is kept.
		for (String argument : arguments) {
			if (argument.startsWith(MAX_DIRECT_MEMORY_ARG)) {
				size = parseMemorySize(argument.substring(MAX_DIRECT_MEMORY_ARG.length()));
			}
		}
		// A missing, zero, negative or unreadable value falls back to the heap limit.
		return size > 0 ? size : Runtime.getRuntime().maxMemory();
	}

	/**
	 * @param value a size as given to the JVM, such as 512m, 4G or 1048576
	 * @return the size in bytes, -1 if it cannot be read
	 */
	protected static long parseMemorySize(String value) {
		final String v = value.trim();
		// An empty value after the prefix reads as unset.
		if (v.isEmpty()) {
			return -1L;
		}
		long multiplier = 1L;
		// Units ignore case. For example, 4G gives 4 * 2^30 = 4294967296 bytes.
		final char unit = Character.toLowerCase(v.charAt(v.length() - 1));
		String digits = v;
		switch (unit) {
		case 'k':
			multiplier = 1L << 10;
			break;
		case 'm':
			multiplier = 1L << 20;
			break;
		case 'g':
			multiplier = 1L << 30;
			break;
		case 't':
			multiplier = 1L << 40;
			break;
		// With no unit, the whole text is parsed, so 1048576 stays 1048576 bytes. Any other
		// trailing letter makes parsing fail, giving -1.
		default:
			multiplier = 1L;
		}
		if (multiplier != 1L) {
			digits = v.substring(0, v.length() - 1);
		}
		try {
			return Long.parseLong(digits) * multiplier;
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

}
