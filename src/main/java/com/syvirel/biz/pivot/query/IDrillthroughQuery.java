package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.fwk.query.IListQuery;

import java.util.Collection;
import java.util.List;

/**
 * Specifies the information necessary to compute on visible leases on an {@link IActivePivot} a
 * drill-through query.
 *
 * A drill-through query requires two parameters :
 * - a set of {@link ILocation},
 * - a measure name.
 * 
 * Then each {@link ILocation} identifies an area of the cube we want to build the drill-through query 
 * {@link IDrillthroughRow} on that measure.
 * <p>
 * It contains a set of {@link ILocation}, that defines the area of the cube we want to query (using {@link #getPivotId()}.
 * 
 */
public interface IDrillthroughQuery extends IContextualQuery<List<IDrillthroughRow>>, IListQuery<IDrillthroughRow> {
	/** Plugin key */
	String PLUGIN_KEY = "DRILLTHROUGH";

	/**
	 * Return the identifier of the {@link IActivePivot} on which the query should be executed.
	 * 
	 * @return The pivot id
	 */
	String getPivotId();

	/**
	 * Return the {@link ILocation}/ which identifies the area of the cube on which to execute the query.
	 * Locations are equivalent to cell keys and represent a path in one or several dimension hierarchies. 
	 * 
	 * @return The list of locations.
	 */
	Collection<ILocation> getLocations();

	/**
	 * Return the measure names on which to execute the drill-through request.
	 * 
	 * @return The list of measures.
	 */
	Collection<String> getMeasures();

	/**
	 * Tells the query whether the data should be formatted according to certain rules.
	 * 
	 * @return true if the result needs to be formatted before sent to the client, false otherwise.
	 */
	boolean getIsFormatted();
	
	
	/**
	 * The MDX text behind this drillthrough, exposed alongside the locations and measures.
	 */
	String getMdx();
}
