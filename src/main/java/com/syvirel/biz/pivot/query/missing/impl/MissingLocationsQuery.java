package com.syvirel.biz.pivot.query.missing.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQuery;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQueryHandler;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQueryListener;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.fwk.query.impl.AQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Query used to resolve the locations corresponding to a set of Unresolved paths.
 * The query provides a list of name paths identifying all the missing partial locations.
 * </p>
 * <p>
 * The user provides an {@link IMissingLocationsQueryListener} through the constructor.
 * Its methods are called when one or all unresolved paths are resolved.
 * </p>
 * <p>
 * With the query is returned an {@link IMissingLocationsQueryHandler} that reflects the state
 * of the query execution and can be used to find out at any time what remains to be solved from the original 
 * unresolved paths and to unregister the query from the system.  
 * </p>
 */
public class MissingLocationsQuery extends AQuery<IMissingLocationsQueryHandler> implements IMissingLocationsQuery {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;
	
	/** The set of unresolved location paths */
	protected final Map<ILocation,List<IUnresolvedPath>> unresolvedLocations;
	/** All unresolved paths, one of their location list is unresolved */
	protected final Set<IUnresolvedPath> unresolvedPaths;
	/** The query listener  */
	protected final IMissingLocationsQueryListener listener;
	
	/**
     * Empty constructor
     */
    public MissingLocationsQuery() {
        // All fields stay null here, so the getters return null and the solver's register would
        // fail when iterating the path set.
        this.unresolvedLocations = null;
        this.unresolvedPaths = null;
        this.listener = null;
    }
    
	/**
	 * Constructor.
	 * 
	 * @param unresolvedLocationPaths unresolved location paths to solve
	 * @param listener the query listener
	 */
	public MissingLocationsQuery(Map<ILocation,List<IUnresolvedPath>> unresolvedLocationPaths, IMissingLocationsQueryListener listener) {
		this.listener = listener;
		// Each list is copied because the handler removes resolved paths from these lists; the
		// caller's map and lists are never modified.
		this.unresolvedLocations = new HashMap<ILocation,List<IUnresolvedPath>>(unresolvedLocationPaths.size());
		for(Map.Entry<ILocation, List<IUnresolvedPath>> entry : unresolvedLocationPaths.entrySet()) {
			unresolvedLocations.put(entry.getKey(), new ArrayList<IUnresolvedPath>(entry.getValue()));
		}
		
		// A path shared by several locations is kept once. For example, A->[p1,p2] and B->[p2]
		// give {p1,p2}. The set empties only when every path of every location has resolved, which
		// is when the handler reports the whole query as resolved.
		final Set<IUnresolvedPath> pathSet = new HashSet<IUnresolvedPath>();
		for (final List<IUnresolvedPath> pathList : unresolvedLocationPaths.values()) {
			for (final IUnresolvedPath path : pathList) {
				pathSet.add(path);
			}
		}
		this.unresolvedPaths = pathSet;
	}
	
	@Override
	public Set<IUnresolvedPath> getUnresolvedPaths() {
		// This is the live set that the handler shrinks, not a copy.
		return unresolvedPaths;
	}
	
	@Override
	public Map<ILocation,List<IUnresolvedPath>> getUnresolvedLocations() {
		return unresolvedLocations;
	}

	@Override
	public IMissingLocationsQueryListener getListener() {
		return listener;
	}
	
	@Override
	public String getType() {
		return "MISSING_LOCATIONS";
	}
	
	@Override
	public String toString() {
		return "MissingLocationsQuery [unresolvedLocations=" + unresolvedLocations 
				+ ", unresolvedPaths=" + unresolvedPaths + ", listener=" + listener + "]";
	}
}
