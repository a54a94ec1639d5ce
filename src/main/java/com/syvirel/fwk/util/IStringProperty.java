package com.syvirel.fwk.util;

/**
 * A property whose name and value are texts.
 */
public interface IStringProperty {

	/** @return the name */
	String getName();

	/** @return the value */
	String getValue();

}
