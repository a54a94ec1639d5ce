package com.syvirel.biz.pivot.query.missing;

/**
 * Handler for missing locations queries.
 * 
 * 
 */
public interface IMissingLocationsQueryHandler {
	/**
	 * Monitors new paths resolution
	 * 
	 * @param path an unresolved path resolved
	 */
	public void onPathResolved(IUnresolvedPath path);

	/**
	 * Called to unregister the handler.
	 */
	public void unregister();
	
	/**
	 * @return the corresponding query
	 */
	public IMissingLocationsQuery getQuery();
}
