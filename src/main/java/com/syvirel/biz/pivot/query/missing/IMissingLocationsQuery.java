package com.syvirel.biz.pivot.query.missing;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.query.IQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query regarding the missing path locations in the cube (top of all members).
 * <p>
 * Used only locally on a datastore node.
 * 
 *
 */
public interface IMissingLocationsQuery extends IQuery<IMissingLocationsQueryHandler> {
	/** Plugin key */
	public static final String PLUGIN_KEY = "MISSING_LOCATIONS";

	/**
	 * @return the missing paths to monitor
	 */
	public Set<IUnresolvedPath> getUnresolvedPaths();

	/**
	 * @return unresolved missing location paths index per location
	 */
	public Map<ILocation, List<IUnresolvedPath>> getUnresolvedLocations();
	
	/**
	 * @return locations listener
	 */
	public IMissingLocationsQueryListener getListener();
}
