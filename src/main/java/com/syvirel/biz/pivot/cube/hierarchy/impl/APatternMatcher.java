package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcher;

/**
 * It implements an algorithm which is only according to the length of the pattern and not to wildcards.
 * 
 * For instance, for String = "aaaaaaaab"
 * this algorithm compared to basic RegExp matcher is linear instead of going to a o(2^n).
 * 
 *  
 *
 */
public abstract class APatternMatcher implements IPatternMatcher {

	/** The pattern of the matcher */
	protected final String pattern;

	/**
	 * Constructor
	 * 
	 * @param pattern the pattern of the matcher
	 */
	public APatternMatcher(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String getPattern() {
		return pattern;
	}


	/**
	 * @param line
	 * @param target
	 * @param targetUpper Upper case version of the target (may be null)
	 * @param targetLower Lower case version of the target (may be null)
	 * @param fromIndex
	 * @return the index of the target in the line starting from fromIndex, or -1 if not found.
	 */
	protected abstract int indexOf(String line, String target, String targetUpper, String targetLower, int fromIndex);

	/**
	 * @param line
	 * @param target
	 * @param targetUpper Upper case version of the target (may be null)
	 * @param targetLower Lower case version of the target (may be null)
	 * @return Indicates if the line starts with the target
	 */
	protected abstract boolean startsWith(String line, String target, String targetUpper, String targetLower);

	/**
	 * @param line
	 * @param target
	 * @param targetUpper Upper case version of the target (may be null)
	 * @param targetLower Lower case version of the target (may be null)
	 * @return Indicates if the line ends with the target
	 */
	protected abstract boolean endsWith(String line, String target, String targetUpper, String targetLower);

	/**
	 * Assumes that there are no two consecutive wildcards in the pattern.
	 * A*A*B* will be split in {"A", "A" , "B"}.
	 * 
	 * This boils down to matching left part of the pattern with left part of the line until the
	 * first WILDCARD in patter
	 * And on the right part there is exactly the same behaviour.
	 * The inner parts are then searched one by one, from left to right.
	 * 
	 * @param line Line or value to check
	 * @param patternSplit the wild card pattern split in its elements
	 * @param patternSplitUpper upper case version of the wild card pattern split in its elements(may be null)
	 * @param patternSplitLower lower case version of the wild card pattern split in its elements(may be null)
	 * @param patternStartsWithASTERISK an indicator boolean
	 * @param patternEndsWithASTERISK an indicator boolean
	 * @return <code>true</code> if the input line matches the class pattern;
	 * 		   <code>false</code> otherwise
	 */
	protected boolean match(String line, String[] patternSplit,
			String[] patternSplitUpper, String[] patternSplitLower,
			boolean patternStartsWithASTERISK, boolean patternEndsWithASTERISK) {
		// Worked example: pattern "ab*cd*ef" gives {"ab", "cd", "ef"}. On "abXcdYef" the prefix
		// sets leftLineLim to 2, the suffix sets rightLineLim to 6, then "cd" is found at 3,
		// moving leftLineLim to 5, still within 6, so it matches.
		int leftLineLim = 0; // lower limit index for the left string
		int rightLineLim = line.length(); // upper limit index for the right string
		int leftPatLim = 0; // left pattern look also excluding first value of pattern, using leftPatLim ( 0 means starts with asterisk)
		int rightPatLim = patternSplit.length; // right pattern look also excluding last value of patterns using rightPatLim
		// With no upper-case split, null variants are passed to the helpers; otherwise
		// patternSplitLower must be non-null as well.
		if (!patternStartsWithASTERISK) {
			// check if the line fits the starting pattern, then go to next element of the pattern.
			if ((patternSplitUpper == null) ? 
					(!this.startsWith(line, patternSplit[0], null, null)) :
					(!this.startsWith(line, patternSplit[0], patternSplitUpper[0], patternSplitLower[0]))) {
				return false;
			} else {
				leftLineLim = patternSplit[0].length();
				leftPatLim++;
			}
		}
		if (!patternEndsWithASTERISK) {
			if ((patternSplitUpper == null) ? (!this.endsWith(line, patternSplit[rightPatLim - 1], null, null)) :
				(!this.endsWith(line, patternSplit[rightPatLim - 1], patternSplitUpper[rightPatLim - 1], patternSplitLower[rightPatLim - 1]))) {
				return false;
			} else {
				rightLineLim -= patternSplit[rightPatLim - 1].length();
				rightPatLim--;
			}
		}
		//Avoid overlapping prefix and suffix
		if (leftLineLim > rightLineLim) {
			// Prefix and suffix may not share characters: "ab*ba" fails on "aba" because
			// leftLineLim 2 exceeds rightLineLim 1.
			return false;
		}
		// Each inner part takes its earliest occurrence after the previous one; an earlier match
		// always leaves more room for the remaining parts, so no backtracking is needed.
		for (int i = leftPatLim; i < rightPatLim; i++) {
			final int newLeftLineLim;
			if (patternSplitUpper == null) {
				newLeftLineLim = this.indexOf(line, patternSplit[i], null, null, leftLineLim);
			} else {
				newLeftLineLim = this.indexOf(line, patternSplit[i], patternSplitUpper[i], patternSplitLower[i], leftLineLim);
			}
			if (newLeftLineLim == -1) // it is not found.
			{
				return false;
			} else {
				leftLineLim = newLeftLineLim + patternSplit[i].length(); // skip matched pattern
				//Avoid overlapping patterns
				if (leftLineLim > rightLineLim) {
					// An inner part that runs into the region already claimed by the suffix does
					// not count.
					return false;
				}
			}
		}
		return true;
	}
}
