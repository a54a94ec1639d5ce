package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Continuous Query Node monitors grouper.
 * 
 * @see ContextNode
 */
public class ContinuousQueryNodeMonitorsGrouper extends AContinuousQueryMonitorsGrouper<ContinuousQueryNodeMonitor> implements IMonitoredComponent {

	/** ContextNode instance owning the child monitors */
	protected final ContextNode<?> contextNode;

	/**
	 * Constructor
	 * 
	 * @param contextNode The {@link ContextNode} to monitor.
	 */
	public ContinuousQueryNodeMonitorsGrouper(ContextNode<?> contextNode) {
		this.contextNode = contextNode;
	}
	
	@Override
	public Map<String, ContinuousQueryNodeMonitor> getMonitoredChildren() {
		// The map comes straight from the context node, so this grouper always shows the node's
		// current monitors.
		return this.contextNode.getContinuousGAQMonitors();
	}
	
	@Override
	public int getNbOfContinuousQueries() {
		return this.contextNode.getNbOfContinuousQueries();
	}
	
	@Override
	protected Set<String> getStreams() {
		// There is a one-to-one relation between a context node and its stream.
		return Collections.singleton(this.contextNode.getStreamType());
	}
	
	@Override
	public void getQueriesInfo(List<String> queryInfos) {
		// Appends to the caller's list and never clears it, in the same order as the monitored
		// children.
		for (ContinuousQueryNodeMonitor gaq : this.contextNode.getContinuousGAQMonitors().values()) {
			queryInfos.add(gaq.getQueryInfo());
		}
	}
}
