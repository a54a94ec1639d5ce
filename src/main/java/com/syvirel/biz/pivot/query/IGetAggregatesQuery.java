package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;

import java.util.Collection;

/**
 * Specifies the information necessary to compute on visible leases on an {@link IActivePivot} the
 * "get aggregates query".
 *
 * A "get aggregates query" requires two parameters :
 * - a set of {@link ILocation},
 * - a set of measure names.
 * 
 * Then each {@link ILocation} identifies an area of the cube we want to build the "get aggregates query"
 * {@link ICellSet} on the specified measures.
 * <p>
 * It contains a set of {@link ILocation}, that defines the area of the cube we want to query (using {@link #getPivotId()}.
 *
 */
public interface IGetAggregatesQuery extends IContextualQuery<ICellSet> {
	/** Plugin key */
	public static final String PLUGIN_KEY = "GET_AGGREGATES";

	/**
	 * Returns the identifier of the {@link IActivePivot} on which the query should be executed.
	 *
	 * @return The pivot id
	 */
	public String getPivotId();

	/**
	 * Returns the {@link ILocation}/ which identifies the area of the cube on which to execute the query.
	 * Locations are equivalent to cell keys and represent a path in one or several dimension hierarchies.
	 *
	 * @return The locations on which to compute an aggregate.
	 */
	public Collection<ILocation> getLocations();

	/**
	 * Returns the measure names on which to execute the get aggregates request.
	 *
	 * @return The measures to aggregate.
	 */
	public Collection<String> getMeasureSelections();

	/**
	 * Returns additional measures to the ones defined in the pivot.
	 *
	 * @return The measures to compute.
	 */
	public Collection<IMeasureMemberDescription> getAdditionalMeasures();


}
