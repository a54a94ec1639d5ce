/*
 * Presents the handlers registered on a context node as monitored children, each keyed "Handler-"
 * plus its plugin key and mapped to the monitor the context node returns for that handler.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Groups multiple {@link HandlerNodeMonitor} objects
 */
public class HandlerNodeMonitorsGrouper extends AContinuousHandlerMonitorsGrouper<HandlerNodeMonitor> implements IMonitoredComponent {
	
	/** Associated context node */
	protected final ContextNode<?> context;
	
	/**
	 * Constructor
	 */
	public HandlerNodeMonitorsGrouper(ContextNode<?> context) {
		super();
		this.context = context;
	}

	@Override
	public int getNbOfContinuousHandlers() {
		// The handler count is read from the context node directly rather than from the map built
		// by getMonitoredChildren.
		return context.getNbOfRegisteredHandlers();
	}

	@Override
	public Map<String, HandlerNodeMonitor> getMonitoredChildren() {
		// A new LinkedHashMap is built on each call, keeping the order in which the context node
		// returns its handlers; two handlers with the same plugin key would leave only the later
		// one in the map.
		Map<String, HandlerNodeMonitor> children = new LinkedHashMap<String, HandlerNodeMonitor>();
		for(IAggregatesContinuousHandlerInfo handlerInfo : context.getRegisteredHandlers()) {
			
			children.put("Handler-" + handlerInfo.getPluginKey(), context.getHandlerMonitor(handlerInfo));
		}
		return children;
	}
	
}
