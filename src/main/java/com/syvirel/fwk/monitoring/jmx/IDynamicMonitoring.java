package com.syvirel.fwk.monitoring.jmx;

import javax.management.DynamicMBean;
import javax.management.ObjectName;

/**
 * A JMX bean exposing a monitored object, in a tree of such beans.
 *
 * @param <T> the type of the monitored object
 */
public interface IDynamicMonitoring<T> extends DynamicMBean {

	/** @return the name of the bean */
	String getName();

	/** @return the monitored object */
	T getUnderlying();

	/** @return the JMX name of the bean */
	ObjectName getObjectName();

}
