package com.syvirel.biz.pivot.query.impl;

import com.selsaren.fwk.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.List;

/**
 * Implementation of {@link ASyncAttachedQuery} for {@link IDrillthroughHeadersQuery}s. 
 *
 */
public class DrillthroughHeadersAttachedQuery extends ASyncAttachedQuery<List<IDrillthroughHeader>, IActivePivotSession> {

	private static final long serialVersionUID = 6928070338549857922L;

	/** The drillthrough executor of the session the query is attached to */
	protected IDrillthroughExecutor drillthroughExecutor;

	/**
     * The drill through header query data.
     */
    protected IDrillthroughHeadersQuery query;
    
	/**
	 * Default constructor
	 * 
	 * @param originatingQuery The {@link IQuery} that must be executed
	 * @param activePivotSession The {@link IActivePivotSession} on which the query is attached
	 */
	public DrillthroughHeadersAttachedQuery(IQuery<List<IDrillthroughHeader>> originatingQuery, IActivePivotSession activePivotSession) {
		super(originatingQuery, activePivotSession);
		// Checked after the super call; a null query also fails here, and the message reports its
		// class as null.
		if(!(originatingQuery instanceof IDrillthroughHeadersQuery)) {
			throw new QuartetRuntimeException("It should be an instance of "
					+ IDrillthroughHeadersQuery.class + " but is "
					+ (originatingQuery == null ? null : originatingQuery
							.getClass()));
		}
		query = (IDrillthroughHeadersQuery) originatingQuery;
		// The executor is taken from the session once, at construction.
		drillthroughExecutor = activePivotSession.getDrillthroughExecutor();
	}

	public String getType() {
		return "DRILLTHROUGH_HEADERS";
	}
	
	/**
	 * Executes the query.
	 * 
	 * @return the query result
	 */
	@Override
	public List<IDrillthroughHeader> execute() throws QueryException {
		// Passes false for the last argument, where the continuous query's header computation
		// passes true.
		return drillthroughExecutor.executeHeaders(query.getLocations(), query.getMeasures(), false);
	}
}
