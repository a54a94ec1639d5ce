package com.syvirel.biz.pivot.cube.hierarchy.impl;

/**
 * A factory that creates simple case insensitive matchers
 *
 *
 */
public class PatternMatcherFactoryCaseInsensitive extends APatternMatcherFactory {

	/** serialVersionUID */
	private static final long serialVersionUID = -6044539367742052895L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "MEMBERS_SEARCH_CASE_INSENSITIVE";

	@Override
	protected APatternMatcher correctPatternMatcher(String pattern,
			String[] patternArray, boolean startsWithAsterisk,
			boolean endsWithAsterisk) {
		return new CaseInsensitivePatternMatcher(pattern, patternArray, startsWithAsterisk, endsWithAsterisk);
	}

	@Override
	protected APatternMatcher getCorrectEqualStringMatcher(String pattern) {
		return new CaseInsensitiveEqualStringMatcher(pattern);
	}

	public String description() {
		return "A factory that creates simple case insensitive matchers";
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}


	/**
	 * Wildcard matcher that builds the upper and lower case forms of each pattern segment once, so
	 * matching never re-cases the pattern.
	 */
	protected static class CaseInsensitivePatternMatcher extends APatternMatcher {

		/** The pattern array obtained splitting the pattern string by asterisk character */
		protected final String[] patternArray;

		/** The pattern array with all characters as upper case */
		protected final String[] patternArrayUpper;

		/** The pattern array with all characters as lower case */
		protected final String[] patternArrayLower;

		/** Flag to check if the pattern string starts with asterisk */
		protected final boolean startsWithAsterisk;

		/** Flag to check if the pattern string ends with asterisk */
		protected final boolean endsWithAsterisk;

		/**
		 * Constructor for a pattern matcher with wildcards.
		 * @param pattern 
		 * @param patternArray 
		 * @param startsWithAsterisk
		 * @param endsWithAsterisk
		 */
		public CaseInsensitivePatternMatcher(String pattern, String[] patternArray, boolean startsWithAsterisk, boolean endsWithAsterisk) {
			super(pattern);
			this.patternArray = patternArray;
			this.startsWithAsterisk = startsWithAsterisk;
			this.endsWithAsterisk = endsWithAsterisk;
			this.patternArrayUpper = new String[patternArray.length];
			this.patternArrayLower = new String[patternArray.length];
			// Casing is done char by char, so each cased segment has exactly the length of its
			// source segment and index k lines up in all three. For example, 'ß' stays one char
			// here, while String.toUpperCase would turn it into "SS".
			for (int i = 0; i < patternArray.length; i++) {
				String currStr = patternArray[i];
				final char[] charArrayUpper = new char[currStr.length()];
				final char[] charArrayLower = new char[currStr.length()];

				for (int j = 0; j < currStr.length(); j++) { 
					charArrayUpper[j] = Character.toUpperCase(currStr.charAt(j));
					charArrayLower[j] = Character.toLowerCase(currStr.charAt(j));
				}

				patternArrayUpper[i] = new String(charArrayUpper); 
				patternArrayLower[i] = new String(charArrayLower); 
			}
		}

		@Override
		public boolean match(String string) {
			return match(string, patternArray, patternArrayUpper, patternArrayLower, startsWithAsterisk, endsWithAsterisk);
		}

		@Override
		protected int indexOf(String source, String target, String targetUpper, String targetLower, int fromIndex) {
			int sourceCount = source.length();
			int targetCount = target.length();

			// Follows String.indexOf: a start at or past the end finds only an empty target, at
			// the source length. For example, an empty target from index 5 in "abc" gives 3. A
			// negative start is clamped to 0.
			if (fromIndex >= sourceCount) {
				return (targetCount == 0 ? sourceCount : -1);
			}

			if (fromIndex < 0) {
				fromIndex = 0;
			}

			if (targetCount == 0) {
				return fromIndex;
			}

			char firstUpper = targetUpper.charAt(0);
			char firstLower = targetLower.charAt(0);
			// max is the last start index at which the target still fits. For example, a source of
			// length 5 and a target of length 2 give 3.
			int max = sourceCount - targetCount;

			for (int i = fromIndex; i <= max; i++) {
				/* Look for first character. */
				if (Character.toUpperCase(source.charAt(i)) != firstUpper || Character.toLowerCase(source.charAt(i)) != firstLower) {
					while (++i <= max && Character.toUpperCase(source.charAt(i)) != firstUpper && Character.toLowerCase(source.charAt(i)) != firstLower);
				}

				/* Found first character, now look at the rest of the target */
				if (i <= max) {
					// j walks the source and k the target, both from their second character; end
					// is one past the last source index to check. A character matches when either
					// its upper or its lower form agrees.
					int j = i + 1;
					int end = j + targetCount - 1;
					for (int k = 1; j < end && (Character.toUpperCase(source.charAt(j)) == targetUpper.charAt(k)
							|| Character.toLowerCase(source.charAt(j)) == targetLower.charAt(k)); j++, k++);

					if (j == end) {
						/* Found whole string. */
						return i;
					}
				}
			}

			return -1;
		}

		@Override
		protected boolean startsWith(String line, String prefix, String prefixUpper, String prefixLower) {
			return startsWith(line, prefix, prefixUpper, prefixLower, 0);
		}
		
		@Override
		protected boolean endsWith(String line, String suffix, String suffixUpper, String suffixLower) {
			// A suffix check is a prefix check at the line length minus the suffix length. A
			// suffix longer than the line gives a negative offset, and the method returns false.
			return startsWith(line, suffix, suffixUpper, suffixLower, line.length() - suffix.length());
		}

		protected boolean startsWith(String line, String prefix, String prefixUpper, String prefixLower, int toffset) {
			int to = toffset;
			int po = 0;
			int pc = prefix.length();

			// Offsets that would run past either end of line are rejected, so the loop below stays
			// within bounds.
			if ((toffset < 0) || (toffset > line.length() - pc)) {
				return false;
			}

			while (--pc >= 0) {
				// Counts as a mismatch only when both the upper and the lower forms differ.
				if (Character.toUpperCase(line.charAt(to)) != prefixUpper.charAt(po) && Character.toLowerCase(line.charAt(to)) != prefixLower.charAt(po)) {
					return false;
				}
				to++;
				po++;
			}
			return true;
		}

	}
	
	/** 
	 * Special pattern matcher for the case no wildcards are used. 
	 *
	 * 
	 */
	public static class CaseInsensitiveEqualStringMatcher extends APatternMatcher {

		/**
		 * Constructor for a pattern matcher with no wildcards.
		 * @param pattern 
		 */
		public CaseInsensitiveEqualStringMatcher(String pattern) {
			super(pattern);
			// The null check comes after super because a Java constructor must call super first.
			if (null == pattern) {
				throw new IllegalArgumentException("null");
			}
		}
		
		@Override
		public boolean match(String string) {
			// Compares the whole string ignoring case; a null argument gives false.
			return pattern.equalsIgnoreCase(string);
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
