package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcher;
import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcherFactory;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.regex.Pattern;

/**
 * Abstract {@link IPatternMatcherFactory} implementation which create the corresponding {@link IPatternMatcher} according to the pattern.
 * 
 *  
 *
 */
public abstract class APatternMatcherFactory extends PluginValue implements IPatternMatcherFactory {
	
	/** The asterisk character threaded as any string */
	public static final String ASTERISK = "*";
	
	/** Regex for the pattern which matches any sequence of 'ASTERISKS' */
	protected static final Pattern MULTIPLE_ASTERISK_PATTERN = Pattern.compile("\\*+");

	/** Regex for the pattern which matches a ASTERISK */
	protected static final Pattern SINGLE_ASTERISK_PATTERN = Pattern.compile("\\*");
	
	@Override
	public IPatternMatcher create(String pattern) {
		// Null is rejected up front; every other string gets a matcher.
		if (null == pattern) {
			throw new IllegalArgumentException("The pattern cannot be null");
		}
		// Remove consecutive asterisks: a**sa** becomes a*sa*.
		pattern = MULTIPLE_ASTERISK_PATTERN.matcher(pattern).replaceAll("*");
		// Search pattern occurrence.
		if (pattern.contains(ASTERISK)) {
			// Collapsing the asterisks above is required by APatternMatcher.match, which assumes
			// no two consecutive asterisks; the flags are taken from the collapsed pattern.
			final boolean startsWithAsterisk = pattern.startsWith("*");
			final boolean endsWithAsterisk = pattern.endsWith("*");
			// After collapsing, a single character here can only be "*", which matches everything
			// without splitting.
			if (pattern.length() == 1) {
				return new MatchAllStringMatcher(pattern);
			}
			// Pattern.split keeps a leading empty part but drops trailing ones: "*ab*cd" gives
			// {"", "ab", "cd"}, and "ab*" gives {"ab"}. The two flags tell match which ends are
			// anchored.
			final String[] patternArray = SINGLE_ASTERISK_PATTERN.split(pattern);
			return correctPatternMatcher(pattern, patternArray, startsWithAsterisk, endsWithAsterisk);
		} else {
			return getCorrectEqualStringMatcher(pattern);
		}
	}
	
	/**
	 * Creates the corresponding {@link APatternMatcher} for the given pattern which contains a ASTERISK.
	 * @param pattern
	 * 				The pattern to create the matcher according
	 * @param patternSplit
	 * 				The split of the pattern according to the ASTERISK character
	 * @param startsWithAsterisk boolean indicating if the pattern starts with an ASTERISK
	 * @param endsWithAsterisk boolean indicating if the pattern ends with an ASTERISK
	 * @return the corresponding cube instance of {@link APatternMatcher}
	 */
	protected abstract APatternMatcher correctPatternMatcher(String pattern, String[] patternSplit, boolean startsWithAsterisk, boolean endsWithAsterisk);
	
	/**
	 * Creates the corresponding {@link APatternMatcher} for the given pattern which contains no ASTERISK.
	 * @param pattern
	 * 				A string which does not contain any ASTERISK
	 * @return the corresponding cube instance of {@link APatternMatcher}
	 */
	protected abstract APatternMatcher getCorrectEqualStringMatcher(String pattern);
	
	/**
	 * Dedicated class for simple "*" cases that must match everything.
	 * 
	 *
	 */
	public static class MatchAllStringMatcher extends APatternMatcher {
		/**
		 * The Constructor.
		 * 
		 * @param pattern
		 *            The pattern
		 */
		public MatchAllStringMatcher(String pattern) {
			super(pattern);
		}

		/**
		 * Every value matches, so this class's matching never uses the helpers below; they just
		 * report no match.
		 */
		@Override
		public boolean match(String value) {
			return true;
		}

		@Override
		protected int indexOf(String line, String target, String targetUpper, String targetLower, int fromIndex) {
			return -1;
		}

		@Override
		protected boolean startsWith(String line, String target, String targetUpper, String targetLower) {
			return false;
		}

		@Override
		protected boolean endsWith(String line, String target, String targetUpper, String targetLower) {
			return false;
		}

	}
}
