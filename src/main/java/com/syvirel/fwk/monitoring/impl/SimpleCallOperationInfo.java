package com.syvirel.fwk.monitoring.impl;

/**
 * Description of an operation without parameters. Without a given result type, the operation
 * returns nothing.
 */
public class SimpleCallOperationInfo extends OperationInfo {

	public SimpleCallOperationInfo(String name, String description) {
		// void.class makes both toString and the JMX return type read "void".
		this(name, description, void.class);
	}

	public SimpleCallOperationInfo(String name, String description, Class<?> returnType) {
		// Empty arrays satisfy the length check of OperationInfo.
		super(name, description, new String[0], new Class<?>[0], returnType);
	}

}
