package com.syvirel.biz.pivot.impl;

import com.selsaren.fwk.query.IAsyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotQueryExecutor;
import com.syvirel.fwk.query.QueryException;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base class for {@link IActivePivotQueryExecutor} implementations.
 * <p>
 * Asynchronous execution delegates to the attached query itself.
 */
public abstract class AActivePivotQueryExecutor implements IActivePivotQueryExecutor{

    /**
	 * For serialization.
	 */
	private static final long serialVersionUID = 1L;


	@Override
	public <T> Future<T> executeAsync(CountedCompleter<?> parent, final IAsyncAttachedQuery<T> attachedQuery) throws QueryException {
		// The executor adds nothing here. The query runs itself under the given parent completer,
		// and any QueryException comes from the query.
		return attachedQuery.executeAsync(parent);
	}

}
