package com.syvirel.fwk.filtering;

import com.syvirel.fwk.IProperty;

/**
 * Reads the value of one property.
 */
public interface ISingleAccessor extends IAccessor {

	/** @return the read property */
	IProperty getProperty();

}
