package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.monitoring.IStreamingServiceMonitor;
import com.syvirel.fwk.monitoring.jmx.impl.ADynamicMonitoring;
import com.syvirel.fwk.monitoring.jmx.impl.BasicMBean;

import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanOperationInfo;

/**
 *
 * MBean to manage a StreamingService
 *
 * @see ADynamicMonitoring 
 *
 */
public class DynamicStreamingServiceMBean extends BasicMBean<IStreamingServiceMonitor> {

	/**
	 * Constructor.
	 *
	 * @param name Monitored object name
	 * @param parent MBean managing the parent monitoring object
	 * @param underlying Underlying monitoring object
	 */
	public DynamicStreamingServiceMBean(String name, ADynamicMonitoring<?> parent, IStreamingServiceMonitor underlying) {
		super(name, parent, underlying);

		/* Exclude useless operations */
		Iterator<Map.Entry<String, MBeanOperationInfo>> it= operations.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, MBeanOperationInfo> entry = it.next();
			// Removes every operation whose name starts with "Statistics - "; the iterator's
			// remove is used so the map is not modified during iteration.
			if(entry.getKey().startsWith("Statistics - ")){
				it.remove();
			}
		}

		// These four names already match the prefix above, so these removals find nothing and only
		// repeat the rule.
		operations.remove("Statistics - ENABLE ALL");
		operations.remove("Statistics - DISABLE ALL");
		operations.remove("Statistics - ENABLE ALL RECURSIVELY");
		operations.remove("Statistics - DISABLE ALL RECURSIVELY");

	}
}
