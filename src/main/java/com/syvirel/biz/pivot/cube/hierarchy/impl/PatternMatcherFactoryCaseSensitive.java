package com.syvirel.biz.pivot.cube.hierarchy.impl;

/**
 * A factory that creates simple case sensitive matchers
 *
 *
 */
public class PatternMatcherFactoryCaseSensitive extends APatternMatcherFactory {

	/** serialVersionUID */
	private static final long serialVersionUID = -9172690689456131872L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "MEMBERS_SEARCH_CASE_SENSITIVE";

	@Override
	protected APatternMatcher correctPatternMatcher(String pattern,
			String[] patternArray, boolean startsWithAsterisk,
			boolean endsWithAsterisk) {
		return new CaseSensitivePatternMatcher(pattern, patternArray, startsWithAsterisk, endsWithAsterisk);
	}

	@Override
	protected APatternMatcher getCorrectEqualStringMatcher(String pattern) {
		return new CaseSensitiveEqualStringMatcher(pattern);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	public String description() {
		return "A factory that creates simple case sensitive matchers";
	}

	/**
	 * Wildcard matcher that hands segment search to String methods; it has no cased pattern
	 * arrays.
	 */
	protected static class CaseSensitivePatternMatcher extends APatternMatcher {

		/** The pattern array obtained splitting the pattern string by asterisk character */
		protected final String[] patternArray;

		/** Flag to check if the pattern string starts with asterisk */
		protected final boolean startsWithAsterisk;

		/** Flag to check if the pattern string ends with asterisk */
		protected final boolean endsWithAsterisk;

		/**
		 * Constructor for a pattern matcher with asterisk.
		 * @param pattern 
		 * @param patternArray 
		 * @param startsWithAsterisk
		 * @param endsWithAsterisk
		 */
		public CaseSensitivePatternMatcher(String pattern, String[] patternArray, boolean startsWithAsterisk, boolean endsWithAsterisk) {
			super(pattern);
			this.patternArray = patternArray;
			this.startsWithAsterisk = startsWithAsterisk;
			this.endsWithAsterisk = endsWithAsterisk;
		}

		@Override
		public boolean match(String string) {
			// The cased arrays are passed as null; only the overrides below receive them, and they
			// never read them.
			return match(string, patternArray, null, null, startsWithAsterisk, endsWithAsterisk);
		}

		@Override
		protected int indexOf(String source, String target, String targetUpper, String targetLower, int fromIndex) {
			// Plain String.indexOf; the cased arguments are ignored.
			return source.indexOf(target, fromIndex);
		}

		@Override
		protected boolean startsWith(String line, String prefix, String prefixUpper, String prefixLower) {
			return line.startsWith(prefix);
		}

		@Override
		protected boolean endsWith(String line, String suffix, String suffixUpper, String suffixLower) {
			return line.endsWith(suffix);
		}
	}

	/** Special pattern matcher for the case no wildcards are used. */
	public static class CaseSensitiveEqualStringMatcher extends APatternMatcher {

		/**
		 * Constructor for a pattern matcher with no wildcards.
		 * @param pattern 
		 */
		public CaseSensitiveEqualStringMatcher(String pattern) {
			super(pattern);
			// The null check comes after super because a Java constructor must call super first.
			if (null == pattern) {
				throw new IllegalArgumentException("null");
			}
		}
		
		@Override
		public boolean match(String string) {
			// Exact, case-sensitive equality of the whole string; a null argument gives false.
			return pattern.equals(string);
		}

		@Override
		protected int indexOf(String source, String target, String targetUpper,
				String targetLower, int fromIndex) {
			// Without wildcards, match compares the whole string, so the segment helpers always
			// report no match.
			return -1; 
		}

		@Override
		protected boolean startsWith(String line, String prefix,
				String prefixUpper, String prefixLower) {
			return false;
		}

		@Override
		protected boolean endsWith(String line, String suffix,
				String suffixUpper, String suffixLower) {
			return false;
		}

	}
}
