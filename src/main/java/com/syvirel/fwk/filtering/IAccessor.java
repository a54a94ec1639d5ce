package com.syvirel.fwk.filtering;

import java.io.Serializable;

/**
 * Reads a value on an object.
 */
public interface IAccessor extends Serializable {

	/**
	 * @param object the object to read
	 * @return the value read
	 */
	Object getValue(Object object);

}
