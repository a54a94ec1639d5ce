package com.syvirel.fwk.monitoring.jmx.impl;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * JMX bean exposing what its monitored component declares (statistics, attributes, operations,
 * children), and nothing more.
 *
 * @param <T> the type of the monitored object
 */
public class BasicMBean<T> extends ADynamicMonitoring<T> {

	public BasicMBean(String name, ADynamicMonitoring<?> parent, T underlying) {
		super(name, parent, underlying);
	}

	@Override
	protected Object doGetAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// This bean adds no attribute of its own, so every name reaching this method is reported
		// as unknown.
		throw new AttributeNotFoundException(attribute);
	}

	@Override
	protected Object doInvoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// It adds no operation either; the cause records the action name as a missing method.
		throw new ReflectionException(new NoSuchMethodException(actionName), "Unknown operation " + actionName);
	}

}
