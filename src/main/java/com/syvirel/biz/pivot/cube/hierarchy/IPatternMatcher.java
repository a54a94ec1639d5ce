package com.syvirel.biz.pivot.cube.hierarchy;

/**
 * Pattern matcher
 * 
 */
public interface IPatternMatcher {

	/**
	 * @param string the string to match against the pattern.
	 * @return true if the string matches the pattern.
	 */
	boolean match(String string);

	/** @return the pattern. */
    String getPattern();
}
