package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;
import com.syvirel.fwk.monitoring.jmx.impl.ADynamicMonitoring;
import com.syvirel.fwk.monitoring.jmx.impl.BasicMBean;

import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanOperationInfo;

/**
 * <p>
 * {@link com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring} implementation for continuous query engine components.
 *
 * @param <Type> type of the underlying object monitored via this dynamic JMX
 */
public class DynamicContinuousQueryEngineComponentMbean<Type> extends BasicMBean<Type> {

	/**
	 * Constructor
	 *
	 * @param name name of the MBean
	 * @param parent parent of the MBean
	 * @param underlying underlying object monitored via JMX
	 */
	@SuppressWarnings("unchecked")
	public DynamicContinuousQueryEngineComponentMbean(String name, ADynamicMonitoring<?> parent, Type underlying) {
		// The cast only adjusts the generic type and is not checked at runtime, so any parent
		// monitoring instance is accepted.
		super(name, (ADynamicMonitoring<Type>) parent, underlying);

		// Statistics operations are not exposed on the components
		Iterator<Map.Entry<String, MBeanOperationInfo>> iter = operations.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, MBeanOperationInfo> e = iter.next();
			if (e.getKey().startsWith("Statistics - ")) {
				iter.remove();
			}
		}

		operations.remove("Statistics - ENABLE ALL");
		operations.remove("Statistics - DISABLE ALL");
		operations.remove("Statistics - ENABLE ALL RECURSIVELY");
		operations.remove("Statistics - DISABLE ALL RECURSIVELY");
	}

	@Override
	protected IDynamicMonitoring<?> buildChild(String name, ADynamicMonitoring<?> parent, Object underlying) {
		// Children are built as component MBeans too, so the statistics operations are stripped at
		// every level below the engine.
		return new DynamicContinuousQueryEngineComponentMbean<Object>(name, parent, underlying);
	}
}
