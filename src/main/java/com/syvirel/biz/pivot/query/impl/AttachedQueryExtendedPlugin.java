/*
 * Registers the attached-query implementations under string keys, each with a short description,
 * so an attached query can be chosen by key; the annotation ties this list to IAttachedQuery.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.query.missing.impl.MissingLocationsAttachedQuery;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * The annotation binds this plugin to the IAttachedQuery interface and leaves its description
 * empty.
 */
@QuartetExtendedPlugin(
intf=IAttachedQuery.class,
description="")
public class AttachedQueryExtendedPlugin extends ExtendedPlugin<IAttachedQuery<?>> {
	
	/** serial version UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each add call pairs a key with a description and an implementation class; DRILLTHROUGH
	 * matches the type string that DrillthroughAttachedQuery returns.
	 */
	public AttachedQueryExtendedPlugin() {
		this.add("ActivePivotSyncActionQuery", "Sync action attached query", ActivePivotSyncActionAttachedQuery.class);
		this.add("DRILLTHROUGH", "Drillthrough attached query", DrillthroughAttachedQuery.class);
		this.add("DRILLTHROUGH_HEADERS", "Drillthrough headers attached query", DrillthroughHeadersAttachedQuery.class);
		this.add("EXPAND_LOCATIONS", "Expand locations attached query", ExpandLocationsAttachedQuery.class);
		this.add("GET_AGGREGATES", "GetAggregates attached query", GetAggregatesAttachedQuery.class);
		this.add("MISSING_LOCATIONS", "Missing locations attached query", MissingLocationsAttachedQuery.class);
		this.add("MULTI_GET_AGGREGATES", "MultiGetAggregates notification attached query", MultiGetAggregatesNotificationAttachedQuery.class);
		this.add("STREAM_EVENT_PROCESSING", "Stream event processing attached query", StreamEventProcessingQuery.StreamEventProcessingAttachedQuery.class);
	}
	
}
