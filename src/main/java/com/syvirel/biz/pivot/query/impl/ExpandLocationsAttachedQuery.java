package com.syvirel.biz.pivot.query.impl;

import com.selsaren.concurrent.impl.AAdaptingFuture;
import com.selsaren.concurrent.impl.FutureValue;
import com.selsaren.fwk.query.impl.AAsyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.impl.ActivePivotSession;
import com.syvirel.biz.pivot.query.IExpandLocationsQuery;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.fwk.query.IQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Attached query for an {@link IExpandLocationsQuery}.
 *
 */
public class ExpandLocationsAttachedQuery extends AAsyncAttachedQuery<Set<ILocation>, ActivePivotSession> {

	/** Serial Version UID. */
	private static final long serialVersionUID = 391958678497779065L;

	/** Origin Expand locations query. */
	protected final IExpandLocationsQuery expandLocationsQuery;

	/**
	 * Constructor.
	 *
	 * @param originatingQuery Origin expand locations query.
	 * @param session Execution session.
	 */
	public ExpandLocationsAttachedQuery(IQuery<Set<ILocation>> originatingQuery, ActivePivotSession session) {
		super(originatingQuery, session);
		expandLocationsQuery = (IExpandLocationsQuery)originatingQuery;
	}

	/**
	 * Expands locations by retrieving aggregates for them. The locations of the resulting cells
	 * are the answer.
	 */
	public Future<Set<ILocation>> executeAsync(CountedCompleter<?> parent) {
		IActivePivotVersion pivot = session.getActivePivot();
		
		// Identify post processed and preprocessed measures to query
		Set<String> postProcessedMeasures  = null;
		boolean hasPreprocessedMeasure = false;
		
		Collection<String> measures = expandLocationsQuery.getMeasures();
		// No measures at all is treated like a preprocessed measure, so contributors.COUNT is
		// queried.
		if(measures == null || measures.isEmpty()) {
			hasPreprocessedMeasure = true;
		} else {
			IMeasureHierarchy measureHierarchy = MeasuresUtil.getUnfilteredMeasureHierarchy(pivot);
			List<? extends IMeasureMember> measureMembers = measureHierarchy.retrieveMembers(measures.toArray(new String[measures.size()]));
			// Names that resolve to no member are ignored. If none resolve, nothing is queried and
			// the result is empty.
			if (measureMembers != null && !measureMembers.isEmpty()) {
				for (IMeasureMember measureMember : measureMembers) {
					if (measureMember instanceof IPostProcessedMeasure) {
						if (null == postProcessedMeasures) {
							postProcessedMeasures = new HashSet<>();
						}
						postProcessedMeasures.add(measureMember.getName());
					} else {
						hasPreprocessedMeasure = true;
					}
				}
			}
		}
		
		// query measures are:
		//  - the specified post processed measures
		//  - contributors.COUNT in case preprocessed measures are specified, or no measures at all
		Set<String> measuresToQuery;
		if (postProcessedMeasures != null) {
			// Reuses the mutable HashSet built above, so adding contributors.COUNT is allowed. The
			// singleton in the other branch is immutable.
			measuresToQuery = postProcessedMeasures;
			if (hasPreprocessedMeasure) {
				measuresToQuery.add("contributors.COUNT");
			}
		} else {
			// Examples: {pp, stored} gives {pp, contributors.COUNT}; {stored} or no measures gives
			// {contributors.COUNT}; only unknown names gives null.
			measuresToQuery = hasPreprocessedMeasure ? Collections.singleton("contributors.COUNT") : null;
		}

		if(null != measuresToQuery && !measuresToQuery.isEmpty()) {
			IActivePivotAggregatesRetriever aggRetriever = pivot.createAggregatesRetriever(measuresToQuery);
			Future<ICellSet> futureResult = aggRetriever.retrieveAggregatesAsync(parent, expandLocationsQuery.getLocations(), measuresToQuery);

			return new ExpandLocationsFuture(futureResult);
		} else {
			// No retrieval is run, and an already completed empty result is returned.
			return new FutureValue<>(Collections.emptySet());
		}
	}

	public String getType() {
		return "EXPAND_LOCATIONS";
	}

	/**
	 * Result {@link Future} for an {@link IExpandLocationsQuery}. <p>
	 * It adapts the {@link ICellSet} result of the aggregates retrieval
	 * into a {@link Set} of locations (i.e. the locations of the cells).
	 */
	protected static class ExpandLocationsFuture extends AAdaptingFuture<ICellSet, Set<ILocation>> {

		/**
		 * Constructor.
		 * @param underlying {@link ICellSet} future.
		 */
		public ExpandLocationsFuture(Future<ICellSet> underlying) {
			super(underlying);
		}
		
		@Override
		protected Set<ILocation> adapt(ICellSet result) throws ExecutionException {
			// A null cell set adapts to an empty location set.
			return result != null ? result.getLocations() : Collections.<ILocation>emptySet();
		}
	}
}
