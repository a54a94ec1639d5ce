package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;
import com.syvirel.fwk.monitoring.jmx.impl.ADynamicMonitoring;
import com.syvirel.fwk.monitoring.jmx.impl.BasicMBean;

/**
 * <p>
 * {@link ADynamicMonitoring} for {@link IAggregatesContinuousQueryEngine}s.
 */
public class DynamicContinuousQueryEngineMBean extends BasicMBean<IAggregatesContinuousQueryEngine> {
	
	/**
	 * Constructor
	 *
	 * @param name name of the MBean
	 * @param parent parent of the MBean
	 * @param underlying underlying object monitored via JMX
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DynamicContinuousQueryEngineMBean(String name, ADynamicMonitoring<?> parent, IAggregatesContinuousQueryEngine underlying) {
		super(name, (ADynamicMonitoring) parent, underlying);
	}

	/**
	 * Children of the engine are component MBeans, which expose no statistics operations of their
	 * own.
	 */
	@Override
	protected IDynamicMonitoring<?> buildChild(String name, ADynamicMonitoring<?> parent, Object underlying) {
		return new DynamicContinuousQueryEngineComponentMbean<Object>(name, parent, underlying);
	}

	@Override
	public void enableAllStatisticsRecursively() {
		// Children are refreshed first so the recursive enable reaches components created since
		// the last refresh.
		refreshChildren();
		super.enableAllStatisticsRecursively();
	}

	@Override
	public void disableAllStatisticsRecursively() {
		// Same reason as for enabling: refresh so newly created components are disabled as well.
		refreshChildren();
		super.disableAllStatisticsRecursively();
	}
}
