package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.cellset.ICellSet;

import java.util.Collection;

/**
 *
 * Get the aggregated values of a measure at a certain location.
 *
 * The get aggregates query produces a {@link ICellSet}.
 *
 * @see IMapQuery
 *
 */
public interface IMapGetAggregatesQuery extends IMapQuery<ICellSet> {
	/** Plugin key */
	public static final String PLUGIN_KEY = "MAP_GET_AGGREGATES";

	/**
	 * Returns the measure names on which to execute the get aggregates request.
	 * @return The measures to aggregate.
	 */
	public Collection<String> getMeasureSelections();
}
