package com.selsaren.store.query.impl;

import java.util.List;

/**
 * A piece of work prepared once and run afterwards.
 *
 */
public abstract class ACompiledTask {

	/** @return a description of the task, on one line */
	public abstract String describe();

	@Override
	public String toString() {
		return describe();
	}

	/**
	 * @param tasks tasks
	 * @return one line per task, numbered
	 */
	public static String getSummary(List<?> tasks) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Object t : tasks) {
			// Numbering starts at 0, every line ends with a newline, null entries print as "null",
			// and an empty list gives an empty string.
			sb.append(i++).append(": ").append(t).append('\n');
		}
		return sb.toString();
	}

}
