package com.syvirel.biz.pivot.query.missing.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQuery;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQueryHandler;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Handler implementation that tracks the resolution of a missing locations query
 * and notifies the query listener while it remains registered to its solver.
 * </p>
 */
public class MissingLocationsQueryHandler implements IMissingLocationsQueryHandler {	
	/** The query that this handler reflects */
	protected final IMissingLocationsQuery query;
	/** The solver that instantiated this handler */
	protected final IMissingLocationsSolver solver;
	/** Handler reflects solvable paths as long as it has not been unregistered */
	protected boolean isRegistered;
	
	/**
	 * Constructor.
	 * 
	 * @param query the query responsible of this handler
	 * @param solver the engine that instantiated this handler
	 */
	public MissingLocationsQueryHandler(IMissingLocationsQuery query, IMissingLocationsSolver solver) {
		this.query = query;
		this.solver = solver;
		this.isRegistered = true;
	}
	
	@Override
	public synchronized void onPathResolved(IUnresolvedPath path) {
		if(isRegistered) {
			final Map<ILocation,List<IUnresolvedPath>> unresolvedLocations = query.getUnresolvedLocations();
			final Set<IUnresolvedPath> unresolvedPaths = query.getUnresolvedPaths();
			
			unresolvedPaths.remove(path);
			
			for(Iterator<Map.Entry<ILocation,List<IUnresolvedPath>>> it = unresolvedLocations.entrySet().iterator(); it.hasNext();) {
				final Map.Entry<ILocation,List<IUnresolvedPath>> entry = it.next();
				final List<IUnresolvedPath> paths = entry.getValue();
				// A location is reported exactly once, when its last path is removed. Removing
				// through the iterator avoids a ConcurrentModificationException.
				if(paths.remove(path) && paths.isEmpty()) {
					it.remove();
					query.getListener().onLocationResolved(query, entry.getKey());
				}
			}
			
			// The whole-query callback always comes after the location callbacks caused by this
			// same path.
			if(unresolvedPaths.isEmpty()) {
				query.getListener().onQueryResolved(query);
			}
		}
	}
	
	public synchronized void unregister() {
		// The flag makes a second unregister a no-op. Resolutions arriving after unregister are
		// ignored by onPathResolved.
		if(isRegistered) {
			solver.unregister(this);
			this.isRegistered = false;
		}
	}

	@Override
	public IMissingLocationsQuery getQuery() {
		return query;
	}
}
