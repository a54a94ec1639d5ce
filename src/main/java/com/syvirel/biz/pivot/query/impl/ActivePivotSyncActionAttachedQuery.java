package com.syvirel.biz.pivot.query.impl;

import com.selsaren.fwk.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Runs the action of an {@link ActivePivotSyncActionQuery} on the session it is attached to.
 *
 * @param <ResultType> the type of the result of the action
 */
public class ActivePivotSyncActionAttachedQuery<ResultType> extends ASyncAttachedQuery<ResultType, IActivePivotSession> {
	private static final long serialVersionUID = 2154380306911466532L;

	/** The query. */
	protected final ActivePivotSyncActionQuery<ResultType, Object> query;

	/**
	 * Attaches a query to a session.
	 *
	 * @param originatingQuery the action query
	 * @param session the session of the version
	 */
	@SuppressWarnings("unchecked")
	public ActivePivotSyncActionAttachedQuery(IQuery<ResultType> originatingQuery, IActivePivotSession session) {
		super(originatingQuery, session);
		// Java runs the parent constructor first, so the parent sees the query before this check.
		// A null query also fails here, and the message then shows null.
		if (!(originatingQuery instanceof ActivePivotSyncActionQuery)) {
			throw new QuartetRuntimeException("It should be an instance of " + ActivePivotSyncActionQuery.class + " but is "
					+ (originatingQuery == null ? null : originatingQuery.getClass()));
		}
		this.query = (ActivePivotSyncActionQuery<ResultType, Object>) originatingQuery;
	}

	@Override
	public ResultType execute() throws QueryException {
		try {
			return query.getAction().execute(session, query.getArgument());
		} catch (QueryException e) {
			throw e;
		} catch (QuartetException e) {
			throw new QueryException(query, e);
		}
	}

	@Override
	public String getType() {
		// Reports the same type as the originating query.
		return ActivePivotSyncActionQuery.PLUGIN_KEY;
	}
}
