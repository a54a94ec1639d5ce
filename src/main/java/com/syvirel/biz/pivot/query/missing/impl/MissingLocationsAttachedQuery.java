/*
 * Turns a missing-locations query into an executable step: running it registers the query with the
 * solver of the session's multi-version pivot and returns the handler that tracks which paths
 * remain unresolved.
 */
package com.syvirel.biz.pivot.query.missing.impl;

import com.selsaren.fwk.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQuery;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQueryHandler;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * <p>
 * Attached query for {@link MissingLocationsQuery}.
 * </p>
 */
public class MissingLocationsAttachedQuery
	           extends ASyncAttachedQuery<IMissingLocationsQueryHandler, IActivePivotSession> {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/* The originating query */
	protected final IMissingLocationsQuery missingLocationsQuery;
	
	/**
	 * Constructor.
	 * 
	 * @param originatingQuery the originating query
	 * @param session the query session
	 */
	public MissingLocationsAttachedQuery(IQuery<IMissingLocationsQueryHandler> originatingQuery, IActivePivotSession session) {
		super(originatingQuery, session);
		// Throws ClassCastException unless the originating query is an IMissingLocationsQuery;
		// keeping the typed reference lets execute register it directly.
		missingLocationsQuery = (IMissingLocationsQuery)originatingQuery;
	}
	
	public String getType() {
		return "MISSING_LOCATIONS";
	}

	@Override
	public IMissingLocationsQueryHandler execute() throws QueryException {
		// Each registration creates a new handler.
		return ((IActivePivotSession)session).getMultiVersionActivePivot().getMissingLocationsSolver().register(missingLocationsQuery);
	}

}
