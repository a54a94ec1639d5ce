/*
 * Tracks registered drillthrough continuous queries in a concurrent map keyed by query name, so
 * register, unregister and isEmpty can be called from several threads.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;

import java.util.concurrent.ConcurrentHashMap;

public class ADrillthroughContinuousQueryEngine implements IDrillthroughContinuousQueryEngine {

	/**
	 * Contains the current subscriptions
	 */
	protected final ConcurrentHashMap<String, IDrillthroughContinuousQuery> drillthroughQueries = new ConcurrentHashMap<>();

	@Override
	public void register(IDrillthroughContinuousQuery query) {
		// Registering a second query under the same name replaces the first.
		drillthroughQueries.put(query.getName(), query);
	}
	
	@Override
	public void unregister(IDrillthroughContinuousQuery query) {
		// Removal is by name, so any query sharing that name removes whichever query is registered
		// under it.
		drillthroughQueries.remove(query.getName());
	}
	
	@Override
	public boolean isEmpty() {
		return drillthroughQueries.isEmpty();
	}

}
