package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Groups the monitors of the continuous handlers registered on a
 * {@link StreamNode}, one child per handler.
 * 
 */
public class CrossedContextContinuousHandlerMonitorsGrouper extends AContinuousHandlerMonitorsGrouper<CrossedContextContinuousHandlerMonitor> implements IMonitoredComponent {

	/** The {@link StreamNode} to which this monitor is attached. */
	protected final StreamNode<?> stream;

	/**
	 * Constructor.
	 * 
	 * @param stream The {@link StreamNode} to monitor.
	 */
	public CrossedContextContinuousHandlerMonitorsGrouper(StreamNode<?> stream) {
		this.stream = stream;
	}

	@Override
	public Map<String, CrossedContextContinuousHandlerMonitor> getMonitoredChildren() {
		// LinkedHashMap keeps the stream's handler order. Two handlers with the same plugin key
		// share one key, and the later one replaces the earlier.
		final Map<String, CrossedContextContinuousHandlerMonitor> children = new LinkedHashMap<>();

		CrossedContextContinuousHandlerMonitor monitor;
		for (IAggregatesContinuousHandlerInfo handlerInfo : this.stream.getRegisteredHandlerInfos()) {
			// A new map is built on every call, so changes to it never reach the stream node.
			monitor = this.stream.getHandlerMonitor(handlerInfo);
			children.put("Handler-" + handlerInfo.getPluginKey(), monitor);
		}

		return children;
	}

	@Override
	public int getNbOfContinuousHandlers() {
		// Taken from the stream node, so the count can differ from the number of children when
		// plugin keys collide.
		return this.stream.getNbOfContinuousHandlers();
	}
}
