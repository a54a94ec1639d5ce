package com.syvirel.fwk;

/**
 * An object that gives a copy of itself.
 *
 * @param <T> the type of the copy
 */
public interface IClone<T> extends Cloneable {

	/** @return a copy of this object */
	T clone();

}
