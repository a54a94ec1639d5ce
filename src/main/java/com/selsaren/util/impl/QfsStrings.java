package com.selsaren.util.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class QfsStrings {

	private QfsStrings() {}

	/**
	 * Splits a string at each separator that is not escaped, and removes the escape characters:
	 * an escape character makes the next character literal (so an escaped separator is kept in
	 * its part, and a doubled escape gives one escape character).
	 * <p>
	 * For instance with the separator '@' and the escape '/', "a/@b@c" gives ["a@b", "c"].
	 *
	 * @param s the string
	 * @param separator the separator
	 * @param escape the escape character
	 * @return the parts, in order (an empty string gives one empty part)
	 */
	public static String[] splitAndUnescape(String s, char separator, char escape) {
		final List<String> parts = new ArrayList<>();
		final StringBuilder current = new StringBuilder();
		for (int i = 0, len = s.length(); i < len; i++) {
			final char c = s.charAt(i);
			// An escape as the last character has nothing to make literal and is kept: "a/" gives
			// ["a/"].
			if (c == escape && i + 1 < len) {
				current.append(s.charAt(++i));
			} else if (c == separator) {
				parts.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		// Always adds the last part, so "a@" gives ["a", ""] and "" gives [""].
		parts.add(current.toString());
		return parts.toArray(new String[parts.size()]);
	}

}
