/*
 * Registers the continuous-query implementations for IContinuousQuery under string keys, each with
 * a short description.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

@QuartetExtendedPlugin(
		intf=IContinuousQuery.class,
		description="")
public class ContinuousQueryExtendedPlugin extends ExtendedPlugin<IContinuousQuery<?, ?>> {
	
	/** serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * The attached-query plugin uses the same keys, but that plugin is bound to IAttachedQuery
	 * rather than IContinuousQuery.
	 */
	public ContinuousQueryExtendedPlugin() {
		this.add("DRILLTHROUGH", "Drillthrough continuous query", DrillthroughContinuousQuery.class);
		this.add("GET_AGGREGATES", "GetAggregates continuous query", GetAggregatesContinuousQuery.class);
		this.add("MULTI_GET_AGGREGATES", "MultiGetAggregates notification continuous query", MultiGetAggregatesNotificationContinuousQuery.class);
	}

}
