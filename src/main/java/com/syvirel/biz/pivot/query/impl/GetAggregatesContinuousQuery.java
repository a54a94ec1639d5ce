package com.syvirel.biz.pivot.query.impl;

import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * A GetAggregates query registered on a cube: its engine sends its listeners the cells that
 * change with each commit.
 */
public class GetAggregatesContinuousQuery
		extends AActivePivotContinuousQuery<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>
		implements IGetAggregatesContinuousQuery {
	private static final long serialVersionUID = -2493014707432432785L;

	/**
	 * Builds a continuous query.
	 *
	 * @param name the name of the continuous query
	 * @param query the GetAggregates query
	 * @param pivot the cube
	 * @param datastoreSession the selection session of the datastore of the cube (not used)
	 */
	public GetAggregatesContinuousQuery(String name, IQuery<ICellSet> query, IMultiVersionActivePivot pivot,
			IFilteredDatastoreSelectionSession datastoreSession) {
		// The superclass receives the query before the type check. A null query also fails the
		// check.
		super(name, query, pivot);
		if (!(query instanceof IGetAggregatesQuery)) {
			throw new QuartetRuntimeException("Unexpected GetAggregates query " + query + ". The query must implement "
					+ IGetAggregatesQuery.class.getSimpleName());
		}
	}

	@Override
	public IGetAggregatesQuery getUnderlyingQuery() {
		// The constructor rejects any other type, so this cast holds for the query it was given.
		return (IGetAggregatesQuery) query;
	}

	@Override
	public String getType() {
		return IGetAggregatesQuery.PLUGIN_KEY;
	}

	@Override
	protected void register() {
		// register and unregister must use the same engine of the same cube.
		pivot.getAggregatesContinuousQueryEngine().register(this);
	}

	@Override
	protected void unregister() {
		pivot.getAggregatesContinuousQueryEngine().unregister(this);
	}

	@Override
	public ICellSet currentView() throws QueryException {
		// The finally block clears the user contexts even when execute throws, so each setup is
		// paired with a clear.
		setUpUserContexts();
		try {
			return pivot.execute(query);
		} finally {
			clearUserContexts();
		}
	}
}
