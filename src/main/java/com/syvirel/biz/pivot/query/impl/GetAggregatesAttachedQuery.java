package com.syvirel.biz.pivot.query.impl;

import com.selsaren.fwk.query.impl.AAsyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSession;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * A GetAggregates query attached to a version of a cube: the cells of its locations for its
 * measures (the default measures of the cube when it names none), with the measures it describes
 * itself.
 */
public class GetAggregatesAttachedQuery extends AAsyncAttachedQuery<ICellSet, ActivePivotSession> {
	private static final long serialVersionUID = 5064417958221430283L;

	/** The measure retrieved when a cube has no default measure. */
	public static final String FALLBACK_MEASURE = "contributors.COUNT";

	/** The query. */
	protected final IGetAggregatesQuery query;

	/**
	 * Attaches a query to a session.
	 *
	 * @param originatingQuery the GetAggregates query
	 * @param session the session of the version
	 */
	public GetAggregatesAttachedQuery(IQuery<ICellSet> originatingQuery, ActivePivotSession session) {
		super(originatingQuery, session);
		// Java requires super to run first, so the superclass receives the query before this
		// check. instanceof is false for null, so a null query also throws, and the message shows
		// null.
		if (!(originatingQuery instanceof IGetAggregatesQuery)) {
			throw new QuartetRuntimeException("It should be an instance of " + IGetAggregatesQuery.class + " but is "
					+ (originatingQuery == null ? null : originatingQuery.getClass()));
		}
		this.query = (IGetAggregatesQuery) originatingQuery;
	}

	@Override
	public String getType() {
		return IGetAggregatesQuery.PLUGIN_KEY;
	}

	@Override
	public Future<ICellSet> executeAsync(CountedCompleter<?> parent) {
		final IActivePivotVersion pivot = session.getActivePivot();
		// The measures are resolved once, and the same collection goes to both the retriever and
		// the retrieval, so they always agree.
		final Collection<String> measures = measures(pivot, query.getMeasureSelections());
		final IActivePivotAggregatesRetriever retriever = pivot.createAggregatesRetriever(measures, query.getAdditionalMeasures());
		return retriever.retrieveAggregatesAsync(parent, query.getLocations(), measures);
	}

	/**
	 * The measures a query retrieves.
	 *
	 * @param pivot the version the query runs on
	 * @param selection the measures of the query
	 * @return the measures of the query, or else the default measures of the cube
	 */
	protected static Collection<String> measures(IActivePivotVersion pivot, Collection<String> selection) {
		// A null or empty selection falls back to the cube's defaults.
		if (null != selection && !selection.isEmpty()) {
			return selection;
		}
		final IMeasuresDescription measures = pivot.getDescription().getMeasuresDescription();
		if (null != measures && null != measures.getDefaultMeasures() && measures.getDefaultMeasures().length > 0) {
			// Arrays.asList gives a fixed-size list over the returned array, so callers cannot add
			// or remove measures.
			return Arrays.asList(measures.getDefaultMeasures());
		}
		// Used when the cube has no measures description or its default measures are null or
		// empty.
		return Collections.singleton(FALLBACK_MEASURE);
	}
}
