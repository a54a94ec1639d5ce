package com.syvirel.biz.pivot.query.impl;

import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.IMultiGetAggregatesNotificationQuery;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.fwk.query.IQuery;

/**
 * Implementation of {@link IMultiGetAggregatesNotificationContinuousQuery}.
 * 
 *
 */
public class MultiGetAggregatesNotificationContinuousQuery extends AActivePivotContinuousQuery<int[], IContinuousQueryUpdateWithBranches<int[]>> implements IMultiGetAggregatesNotificationContinuousQuery {

	private static final long serialVersionUID = -6662895549762449854L;
	
	/** The underlying multi get-aggregates notification query */
	protected final IMultiGetAggregatesNotificationQuery underlyingQuery;
	
	/**
	 * Constructor
	 * 
	 * @param name Name of the query
	 * @param query Structure defining the query
	 * @param activePivot Pivot on which the query is executed
	 * @param datastoreSession datastore session, not used by this query
	 */
	public MultiGetAggregatesNotificationContinuousQuery(final String name, final IMultiGetAggregatesNotificationQuery query, IMultiVersionActivePivot activePivot, IFilteredDatastoreSelectionSession datastoreSession) {
		// The datastore session parameter is accepted but never stored or used by this query.
		super(name, query, activePivot);
		this.underlyingQuery = query;
	}

	@Override
	public String getType() {
		// This must match the "MULTI_GET_AGGREGATES" key registered in QueryExtendedPlugin and the
		// type of the underlying query.
		return "MULTI_GET_AGGREGATES";
	}

	@Override
	public int[] currentView() throws UnsupportedOperationException {
		// This query keeps no materialized view, so results reach listeners only as updates and
		// asking for a current view always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void register() {
		this.pivot.getAggregatesContinuousQueryEngine().register(this);
	}

	@Override
	protected void unregister() {
		this.pivot.getAggregatesContinuousQueryEngine().unregister(this);
	}

	@Override
	public IMultiGetAggregatesNotificationQuery getUnderlyingQuery() {
		return this.underlyingQuery;
	}
	
	@Override
	protected IContextSnapshot snapshotContext(IMultiVersionActivePivot pivot, IQuery<int[]> query) {
		final IActivePivotContext context = pivot.getContext();
		
		// the IQueryCache is kept out of the snapshot,
		// so we temporarily remove it
		final IQueryCache queryCache = context.get(IQueryCache.class);
		// Only the context returned by the pivot is touched, and the removal lasts just for the
		// snapshot call.
		context.set(IQueryCache.class, null);
		try {
			return super.snapshotContext(pivot, query);
		} finally {
			// The previous value, including null when none was set, is put back even if the
			// snapshot throws.
			context.set(IQueryCache.class, queryCache);
		}
	}
	
}
