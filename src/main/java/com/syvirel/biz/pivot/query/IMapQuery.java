package com.syvirel.biz.pivot.query;

import java.util.Collection;
import java.util.Map;

/**
 * Common part of {@link IMapGetAggregatesQuery} and {@link IMapDrillthroughQuery}
 * queries
 * 
 *
 */
public interface IMapQuery<T> extends IContextualQuery<T> {

	/**
	 * Returns the coordinates on which to execute the map request.
	 * 
	 * @return the coordinates of the request. Not empty. Each map represents a cell's
	 *         coordinate with {@link NullKey#INSTANCE} for * dimensions.
	 */
	public Collection<Map<String, String>> getCoordinates();
	
	/**
	 * Returns the identifier of the {@link IActivePivot} on which the query
	 * should be executed.
	 * 
	 * @return The pivot id
	 */
	public String getPivotId();
}
