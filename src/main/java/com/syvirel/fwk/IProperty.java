package com.syvirel.fwk;

import java.io.Serializable;
import java.util.List;

/**
 * A named way to read (and possibly write) a value on an object, described by an expression.
 * An expression may be a path of several elements separated by dots.
 */
public interface IProperty extends IClone<IProperty>, Serializable {

	/** @return the name of the property */
	String getName();

	/** @return the expression of the property */
	String getExpression();

	/**
	 * @return the chain of single-element properties the expression is made of, in order
	 */
	List<IProperty> getPropertyChain();

	/**
	 * @param target the object to read
	 * @return the value of the property on the object
	 * @throws QuartetException if the value cannot be read
	 */
	Object getValue(Object target) throws QuartetException;

	/**
	 * @param target the object to write
	 * @param value the new value
	 * @throws QuartetException if the value cannot be written
	 */
	void setValue(Object target, Object value) throws QuartetException;

}
