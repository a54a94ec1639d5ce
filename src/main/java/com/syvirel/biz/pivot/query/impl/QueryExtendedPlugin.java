/*
 * Registers each query class of this package with the plugin, each under a string key and a short
 * description. All of it happens in the constructor, so the full set is in place as soon as an
 * instance exists.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.query.missing.impl.MissingLocationsQuery;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

@QuartetExtendedPlugin(intf = IQuery.class, description = "")
public class QueryExtendedPlugin extends ExtendedPlugin<IQuery<?>> {

	private static final long serialVersionUID = 1L;

	/** Constructor */
	public QueryExtendedPlugin() {
		super();
		this.add("ActivePivotSyncActionQuery", "Sync action query", ActivePivotSyncActionQuery.class);
		this.add("DRILLTHROUGH", "Drillthrough query", DrillthroughQuery.class);
		this.add("MAP_DRILLTHROUGH", "Drillthrough query", MapDrillthroughQuery.class);
		this.add("DRILLTHROUGH_HEADERS", "Drillthrough headers query", DrillthroughHeadersQuery.class);
		this.add("EXPAND_LOCATIONS", "Expand locations query", ExpandLocationsQuery.class);
		this.add("GET_AGGREGATES", "GetAggregates query", GetAggregatesQuery.class);
		this.add("MAP_GET_AGGREGATES", "Map GetAggregates query", MapGetAggregatesQuery.class);
		this.add("MISSING_LOCATIONS", "Missing locations query", MissingLocationsQuery.class);
		// This key equals the value that MultiGetAggregatesNotificationQuery and its continuous
		// query return from getType, so the two must be changed together.
		this.add("MULTI_GET_AGGREGATES", "MultiGetAggregates notification query", MultiGetAggregatesNotificationQuery.class);
		this.add("STREAM_EVENT_PROCESSING", "Stream event processing query", StreamEventProcessingQuery.class);
	}

}
