/*
 * Exposes one stream node to monitoring by reading its continuous query monitors, query count and
 * stream straight from the node on each call, holding no state of its own beyond the node.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link IMonitoredComponent} wrapping a {@link StreamNode}.
 */
public class StreamContinuousQueryNodeMonitorsGrouper extends AContinuousQueryMonitorsGrouper<ContinuousQueryNodeMonitor> implements IMonitoredComponent {

	/** Stream node wrapped grouper */
	protected final StreamNode<?> streamNode;

	/**
	 * Constructor
	 *
	 * @param streamNode stream node wrapped as a {@link IMonitoredComponent}
	 */
	public StreamContinuousQueryNodeMonitorsGrouper(final StreamNode<?> streamNode) {
		this.streamNode = streamNode;
	}

	@Override
	public Map<String, ContinuousQueryNodeMonitor> getMonitoredChildren() {
		return streamNode.getContinuousGAQMonitors();
	}

	@Override
	public int getNbOfContinuousQueries() {
		return streamNode.getNbOfContinuousQueries();
	}

	@Override
	protected Set<String> getStreams() {
		// Reports a single stream, the type of the node's stream.
		return Collections.<String>singleton(streamNode.getStream().getType());
	}

	@Override
	public void getQueriesInfo(List<String> list) {
		// Appends one info line per monitor to the caller's list without clearing it first.
		for (ContinuousQueryNodeMonitor gaq : this.streamNode.getContinuousGAQMonitors().values()) {
			list.add(gaq.getQueryInfo());
		}
	}

}
