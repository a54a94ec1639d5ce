package com.syvirel.fwk.filtering.impl;

import java.util.regex.Pattern;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.IMatchingCondition;

/**
 * Met by the objects whose text matches the pattern given as parameter: {@code %} stands for any
 * text, {@code _} for any one character, all other characters stand for themselves. Case is
 * ignored. A null object never meets it.
 */
@QuartetExtendedPluginValue(intf = IMatchingCondition.class, key = LikeCondition.TYPE)
public class LikeCondition extends AMatchingCondition {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "LIKE";

	/** The pattern as a regular expression */
	protected final Pattern pattern;

	public LikeCondition(Object matchingParameter) {
		super(matchingParameter);
		// String.valueOf turns a null parameter into the text "null", which then matches only that
		// text, ignoring case.
		this.pattern = compile(String.valueOf(matchingParameter));
	}

	/** @return the regular expression of a like pattern */
	protected static Pattern compile(String like) {
		final StringBuilder regex = new StringBuilder();
		final StringBuilder literal = new StringBuilder();
		for (int i = 0; i < like.length(); i++) {
			final char c = like.charAt(i);
			// Runs of plain characters are quoted, so regular expression characters stand for
			// themselves. For example, "a.b%" becomes \Qa.b\E.* and the dot matches only a dot.
			if (c == '%' || c == '_') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '%' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		// DOTALL lets % and _ match line breaks too. matches() in evaluate needs the whole text to
		// match, so "ab" does not meet "a".
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		// The text tested is the object's toString, so numbers match by their printed form.
		return object != null && pattern.matcher(object.toString()).matches();
	}

}
