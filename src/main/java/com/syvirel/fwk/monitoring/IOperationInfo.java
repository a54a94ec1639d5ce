package com.syvirel.fwk.monitoring;

/**
 * Description of an operation a monitored component offers: the public method of that name
 * taking the given parameter types.
 */
public interface IOperationInfo {

	/** @return the name of the operation (and of the method) */
	String getName();

	/** @return a description of the operation */
	String getDescription();

	/** @return the names of the parameters */
	String[] getParameterNames();

	/** @return the types of the parameters */
	Class<?>[] getParameterTypes();

	/** @return the type of the result */
	Class<?> getReturnType();

}
