package com.syvirel.fwk;

/**
 * A property that can be made ready to read the objects of one class.
 */
public interface ICompilableProperty extends IProperty {

	/**
	 * @param targetClass the class of the objects to read
	 * @return the property ready for that class
	 * @param <T> the class of the objects to read
	 * @throws QuartetException if the property cannot read objects of that class
	 */
	<T> ICompiledProperty<T> compileFor(Class<T> targetClass) throws QuartetException;

}
