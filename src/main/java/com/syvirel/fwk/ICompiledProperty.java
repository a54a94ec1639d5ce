package com.syvirel.fwk;

/**
 * A property made ready to read objects of one class.
 *
 * @param <T> the class of the read objects
 */
public interface ICompiledProperty<T> {

	/** @return the class of the objects this property reads */
	Class<?> getTargetClass();

	/**
	 * @param target an object of the target class
	 * @return the value of the property on the object
	 * @throws QuartetException if the value cannot be read
	 */
	Object getValue(T target) throws QuartetException;

}
