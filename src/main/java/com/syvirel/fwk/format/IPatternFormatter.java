package com.syvirel.fwk.format;

/**
 * A formatter driven by a pattern.
 */
public interface IPatternFormatter extends IFormatter {

	/** @return the pattern */
	String getPattern();

}
