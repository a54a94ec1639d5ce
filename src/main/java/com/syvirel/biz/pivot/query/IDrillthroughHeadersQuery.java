package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.fwk.query.IListQuery;

import java.util.Collection;
import java.util.List;

/**
 * Specifies the information necessary to compute on visible leases on an {@link IActivePivot} the headers
 * of drillthrough query.
 * <p>
 * It contains a set of {@link ILocation}, that defines the area of the cube we want to query (using {@link #getPivotId()}.
 *
 */
public interface IDrillthroughHeadersQuery extends IContextualQuery<List<IDrillthroughHeader>>, IListQuery<IDrillthroughHeader> {
	/** Plugin key */
	String PLUGIN_KEY = "DRILLTHROUGH_HEADERS";
	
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
	 * Returns the measure names for which the header are requested. It might be formatted or unformatted measures.
	 * 
	 * @return The measures
	 */
	Collection<String> getMeasures();
}
