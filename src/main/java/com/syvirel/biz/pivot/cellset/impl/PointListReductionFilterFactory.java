package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.trove.impl.QIntSet;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.RangeLocationPlan;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import gnu.trove.set.TIntSet;

/**
 * Creates reduction filters for point lists
 */
public class PointListReductionFilterFactory {

	/**
	 * Creates a reduction filter for a single point location list
	 * 
	 * @param pointList single point
	 * @param reducedScope coordinates of the reduced point
	 * 
	 * @return a reduction filter or null if accepting everything
	 */
	public static IPointListReductionFilter newInstance(SinglePointLocationList pointList, IScopeLocation reducedScope) {
		// Returns RejectFilter when the point list's scope does not cover the reduced scope. A
		// null return means every location is accepted.
		IScopeLocation location = pointList.getScope();
		if (RangeLocationPlan.coversScope(location, reducedScope) == false) {
			return RejectFilter.INSTANCE;
		}
		
		return null;
	}

	/**
	 * Creates a reduction filter for a point source
	 * 
	 * @param sourceScope source scope
	 * @param reducedScope coordinates of reduced point
	 * 
	 * @return a reduction filter or null if accepting everything
	 */
	public static IPointListReductionFilter newInstance(IScopeLocation sourceScope, IScopeLocation reducedScope) {
		if (RangeLocationPlan.coversScope(sourceScope, reducedScope) == false) {
			return RejectFilter.INSTANCE;
		}

		// Reached only when coverage holds, so the remaining check is per coordinate.
		TIntSet[] filter = computeFilter(sourceScope, reducedScope);
		if (filter == null) return null;
		
		return new ExpressedCoordinatesFilter(sourceScope.getWildcards(), filter);
	}

	/**
	 * Creates a reduction filter based on which coordinates are expressed in the reduced location
	 * 
	 * @param sourceScope source scope
	 * @param reducedScope coordinates of the reduced point
	 * 
	 * @return array of filters for each source coordinate
	 * TIntSet[] filters for each coordinate in the source scope, null for coordinates that are not expressed in the reduced location.
	 * null if no filtering is necessary
	 */
	protected static TIntSet[] computeFilter(IScopeLocation sourceScope, IScopeLocation reducedScope) {
		ILocation reducedLoc = reducedScope.getCleansedLocation();
		int[] srcWildcards = sourceScope.getWildcards();
		IHierarchicalMapping mapping = reducedScope.getHierarchicalMapping();
		TIntSet[] filter = new TIntSet[srcWildcards.length];
		
		boolean filtering = false;
		for (int i = 0; i < srcWildcards.length; i++) {
			// The array position i and the mapping index differ. Filters are stored by position,
			// and the mapping index is used to read coordinates.
			int mappingIndex = srcWildcards[i];
			
			// Put similar levels in a dedicated set
			int[] dictionarizedCoordinates = mapping.extractDictionarizedCoordinates(reducedLoc, mappingIndex);
			
			// A null array or a leading -1 is treated as not expressed in the reduced location, so
			// this coordinate stays unconstrained and its slot stays null.
			if (dictionarizedCoordinates != null && dictionarizedCoordinates[0] != -1) {
				TIntSet toSatisfy = new QIntSet(-1);
				toSatisfy.addAll(dictionarizedCoordinates);
				filter[i] = toSatisfy;
				filtering = true;
			}
		}
		// A null result lets callers skip building a filter when no coordinate is constrained.
		if (filtering) {
			return filter;
		} else {
			// No filtering was necessary
			return null;
		}
	}

	/**
	 * Filter which rejects all locations
	 */
	public static class RejectFilter implements IPointListReductionFilter {

		/**
		 * Stateless, so one shared instance serves all callers.
		 */
		public static final RejectFilter INSTANCE = new RejectFilter();

		private RejectFilter() {}

		@Override
		public boolean accepts(IPointLocationReader location) {
			return false;
		}
	}

	/**
	 * Filter which only accepts locations which existing (not wildcard) coordinates
	 * are also expressed in the reduced scope
	 */
	public static class ExpressedCoordinatesFilter implements IPointListReductionFilter {
		/** Which coordinates from the target point the filter must validate */
		protected final int[] sourceWildcards;

		/** Filters set for each coordinate */
		protected TIntSet[] filter;

		/**
		 * Constructor
		 * @param sourceWildcards wildcards for a particular point list
		 * @param filter filter to apply
		 */
		public ExpressedCoordinatesFilter(int[] sourceWildcards, TIntSet[] filter) {
			// Both arrays are kept by reference, and filter must have the same length as
			// sourceWildcards.
			this.sourceWildcards = sourceWildcards;
			this.filter = filter;
		}

		@Override
		public boolean accepts(IPointLocationReader location) {
			TIntSet[] filters = filter;
			// A location passes only if every constrained coordinate, read at its mapping index,
			// is in the allowed set. Null slots accept anything.
			for (int i = 0; i < filters.length; i++) {
				if (filters[i] != null) {
					int coordinate = location.getDictionarizedCoordinate(sourceWildcards[i]);
					if (!filters[i].contains(coordinate)) return false;
				}
			}
			return true;
		}
	}

}
