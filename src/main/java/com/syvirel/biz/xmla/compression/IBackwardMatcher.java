/*
 * Finds an earlier occurrence of the input at a position, or returns null when the byte must be
 * stored as a literal.
 */
package com.syvirel.biz.xmla.compression;

public interface IBackwardMatcher{
	public Long matchFrom(int inPos);
}
