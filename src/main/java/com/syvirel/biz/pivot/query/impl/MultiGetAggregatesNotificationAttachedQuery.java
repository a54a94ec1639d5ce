package com.syvirel.biz.pivot.query.impl;

import com.selsaren.fwk.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.impl.ActivePivotSession;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IMultiGetAggregatesNotificationQuery;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.RetrievalException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.List;

/**
 * A group of GetAggregates queries attached to a version of a cube: the indexes (in the group) of
 * the queries that have at least one cell on that version.
 */
public class MultiGetAggregatesNotificationAttachedQuery extends ASyncAttachedQuery<int[], ActivePivotSession> {
	private static final long serialVersionUID = -7785208853366950151L;

	/** The query. */
	protected final IMultiGetAggregatesNotificationQuery query;

	/**
	 * Attaches a query to a session.
	 *
	 * @param originatingQuery the group of queries
	 * @param session the session of the version
	 */
	public MultiGetAggregatesNotificationAttachedQuery(IQuery<int[]> originatingQuery, ActivePivotSession session) {
		super(originatingQuery, session);
		// instanceof is false for null, so a null query is rejected here too, after the parent
		// constructor has already received it.
		if (!(originatingQuery instanceof IMultiGetAggregatesNotificationQuery)) {
			throw new QuartetRuntimeException("It should be an instance of " + IMultiGetAggregatesNotificationQuery.class
					+ " but is " + (originatingQuery == null ? null : originatingQuery.getClass()));
		}
		this.query = (IMultiGetAggregatesNotificationQuery) originatingQuery;
	}

	@Override
	public int[] execute() throws QueryException {
		final List<IGetAggregatesContinuousQuery> children = query.getChildrenGAQs();
		if (null == children) {
			// A group with no children yields an empty array, never null.
			return new int[0];
		}
		final IActivePivotVersion pivot = session.getActivePivot();
		// Sized for every child, then trimmed. With 5 children and cells found only for children 1
		// and 3, the result is [1, 3].
		final int[] found = new int[children.size()];
		int count = 0;
		for (int i = 0; i < children.size(); i++) {
			final IGetAggregatesQuery child = children.get(i).getUnderlyingQuery();
			// Each child's measure selections are resolved against this version.
			final java.util.Collection<String> measures = GetAggregatesAttachedQuery.measures(pivot, child.getMeasureSelections());
			try {
				final ICellSet cells = pivot.createAggregatesRetriever(measures, child.getAdditionalMeasures())
						.retrieveAggregates(child.getLocations(), measures);
				// A null cell set counts the same as a set with no locations.
				if (null != cells && !cells.getLocations().isEmpty()) {
					found[count++] = i;
				}
			} catch (RetrievalException e) {
				// The first failing child ends the whole call, and any indexes found so far are
				// dropped.
				throw new QueryException(query, e);
			}
		}
		return java.util.Arrays.copyOf(found, count);
	}

	@Override
	public String getType() {
		return IMultiGetAggregatesNotificationQuery.PLUGIN_KEY;
	}
}
