package com.syvirel.biz.pivot.query.missing;

import com.syvirel.biz.pivot.ILocation;

/**
 * Listener of missing location query events.
 * <p>
 * Called on new location or all locations loaded.
 * 
 */
public interface IMissingLocationsQueryListener {

	/**
	 * Called on new location in the query target.
	 * 
	 * @param query the monitored query
	 * @param location the new location
	 */
	public void onLocationResolved(IMissingLocationsQuery query, ILocation location);

	/**
	 * Called on all locations of the query loaded.
	 * 
	 * @param query the monitored query
	 */
	public void onQueryResolved(IMissingLocationsQuery query);
}
