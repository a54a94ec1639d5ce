package com.syvirel.fwk.filtering;

import com.syvirel.fwk.IProperty;

/**
 * Reads the values of several properties, as an array in the order of the properties.
 */
public interface IMultipleAccessor extends IAccessor {

	/** @return the read properties */
	IProperty[] getProperties();

}
