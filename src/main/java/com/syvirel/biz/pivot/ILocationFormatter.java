package com.syvirel.biz.pivot;

/**
 * Utility interface, instances of which are used to format the String representation of {@link ILocation locations}.
 * 
 */
public interface ILocationFormatter {

	/**
	 * Formats the given location into a String.
	 * 
	 * @param location The location to format.
	 * 
	 * @return The formatted location.
	 */
	String format(ILocation location);

	/**
	 * Formats the given location using the given buffer.
	 * 
	 * @param buffer The {@link StringBuilder buffer} to use.
	 * @param location The {@link ILocation location} to format.
	 * 
	 * @see #format(ILocation)
	 */
	void format(StringBuilder buffer, ILocation location);
}
