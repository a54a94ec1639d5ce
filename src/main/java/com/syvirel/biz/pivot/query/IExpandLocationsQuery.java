package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.query.IQuery;

import java.util.Collection;
import java.util.Set;

/**
 * Query that returns a {@link java.util.Set} of {@link ILocation} corresponding to the {@link ICustomAggregationFunction}
 * outputs of the given {@link #getLocations() locations} required to compute the given {@link #getMeasures()} in the given 
 * get aggregates query. This expansion finds all the child locations needed to compute the queried {@link ILocation}s.
 * This is a "Context-less wrapper around the {@link IAggregatesQueryRunner#expandQuery}.
 *  
 *
 */
public interface IExpandLocationsQuery extends IQuery<Set<ILocation>> {
	/** Plugin key */
	public static final String PLUGIN_KEY = "EXPAND_LOCATIONS";

	/**
	 * Returns the locations on which to execute the expansion of the get aggregates query.
	 *
	 * @return The locations on which to expand
	 */
	public Collection<ILocation> getLocations();

	/**
	 * Returns the measures on which to execute the get aggregates query.
	 *
	 * @return The measures on which to expand
	 */
	public Collection<String> getMeasures();
}
