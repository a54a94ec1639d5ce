package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * {@link GetAggregatesContinuousQueryMonitorsGrouper} holds a reference to a {@link ContextGroupMonitor} and interacts
 * with it when needed regarding continuous queries.
 */
public class GetAggregatesContinuousQueryMonitorsGrouper
		extends AContinuousQueryMonitorsGrouper<GetAggregatesContinuousQueryMonitor> implements IMonitoredComponent {

	/** Contains all the monitors of the grouped continuous queries */
	protected final ContextGroupMonitor contextGroup;

	/**
	 * Constructor
	 * 
	 * @param contextGroup the context group instance which registers the continuous query monitors
	 */
	public GetAggregatesContinuousQueryMonitorsGrouper(ContextGroupMonitor contextGroup) {
		super();
		this.contextGroup = contextGroup;
	}

	/**
	 * @return map containing the monitors of the grouped continuous queries
	 */
	@Override
	public Map<String, GetAggregatesContinuousQueryMonitor> getMonitoredChildren() {
		// The grouper keeps no monitors of its own. Children, count and streams are all read from
		// the context group on each call, so they follow it without separate bookkeeping.
		return this.contextGroup.getContinuousGAQMonitors();
	}

	/**
	 * @return number of grouped continuous queries
	 */
	@Override
	public int getNbOfContinuousQueries() {
		return this.contextGroup.getNbOfContinuousQueries();
	}



	/**
	 * @return the streams on which the continuous queries grouped by this have been registered
	 */
	@Override
	protected Set<String> getStreams() {
		return this.contextGroup.getRegisteredStreams();
	}
	
	
	/**
	 * @param infos list where the queries information will be written
	 */
	@Override
	public void getQueriesInfo(List<String> infos) {
		// Entries are appended to the given list, which is not cleared first. Callers get one line
		// per continuous query after whatever the list already held.
		for (GetAggregatesContinuousQueryMonitor gaq: this.contextGroup.getContinuousGAQMonitors().values()) {
			infos.add(gaq.getQueryInfo());
		}
	}
}
