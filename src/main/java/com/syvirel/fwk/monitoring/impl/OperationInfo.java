package com.syvirel.fwk.monitoring.impl;

import java.util.Arrays;

import com.syvirel.fwk.monitoring.IOperationInfo;

/**
 * Description of an operation of a monitored component.
 */
public class OperationInfo implements IOperationInfo {

	protected final String name;

	protected final String description;

	protected final String[] parameterNames;

	protected final Class<?>[] parameterTypes;

	protected final Class<?> returnType;

	public OperationInfo(String name, String description, String[] parameterNames, Class<?>[] parameterTypes, Class<?> returnType) {
		// Names and types pair by index. The JMX bean builds one parameter per name and reads the
		// type at the same index.
		if (parameterNames.length != parameterTypes.length) {
			throw new IllegalArgumentException("Operation " + name + ": " + parameterNames.length + " parameter names for "
					+ parameterTypes.length + " parameter types");
		}
		this.name = name;
		this.description = description;
		// The arrays are stored and later returned as given.
		this.parameterNames = parameterNames;
		this.parameterTypes = parameterTypes;
		this.returnType = returnType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String[] getParameterNames() {
		return parameterNames;
	}

	@Override
	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	@Override
	public Class<?> getReturnType() {
		return returnType;
	}

	@Override
	public String toString() {
		// A non-null return type is needed here. For example, void.class with no parameters gives
		// "void reset[]".
		return returnType.getSimpleName() + " " + name + Arrays.toString(parameterNames);
	}

}
