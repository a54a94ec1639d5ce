package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.trove.impl.QIntObjectMap;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import gnu.trove.map.TIntObjectMap;

import java.util.List;

/**
 * A {@link RangeLocationPlan} whose bitmap index additionally indexes, for each slicing
 * hierarchy starting with an analysis level, the appended locations that have no
 * coordinate on that hierarchy, so that they are filtered separately.
 */
public class PrimitiveRangeLocationPlan extends RangeLocationPlan {

	public PrimitiveRangeLocationPlan(IHierarchicalMapping mapping, int limit) {
		super(mapping, limit);
	}
	@Override
	protected PrimitiveRangeLocationPlanBitmapIndex createBitmapIndex(IHierarchicalMapping mapping) {
		return new PrimitiveRangeLocationPlanBitmapIndex(mapping);
	}
	
	protected class PrimitiveRangeLocationPlanBitmapIndex extends RangeLocationPlan.RangeLocationPlanBitmapIndex {
		/**
		 * A bitmap per hierarchy (index) marking the locations appended (by .append(...)) whose
		 * level depth on that hierarchy is zero.
		 */
		protected final TIntObjectMap<QFSBitmap> slicingAnalysisHierarchiesNoCoordsBitmap;
		
		public PrimitiveRangeLocationPlanBitmapIndex(IHierarchicalMapping mapping) {
			super(mapping.getCoordinateCount());
			slicingAnalysisHierarchiesNoCoordsBitmap = new QIntObjectMap<>(-1);
			for(IHierarchyInfo hier : mapping.getHierarchies()) {
				final int hIdx = mapping.getHierarchyOrdinal(hier);
				// Index 0 of the mapping is skipped. Only hierarchies without an All level whose
				// first level is an analysis level are tracked. They are keyed by hIdx - 1, the
				// location-side index used by getLevelDepth.
				if(hIdx > 0 && !mapping.hierarchyHasAll(hIdx)) {
					final ILevelInfo firstLvl = mapping.getLevels(hIdx).get(0);
					if(firstLvl.getClassificationType().isAnalysis()) {
						slicingAnalysisHierarchiesNoCoordsBitmap.putIfAbsent(hIdx - 1, createBitmap());
					}
				}
			}
		}
		
		@Override
		public long append(final IScopeLocation scope) {
			if(!slicingAnalysisHierarchiesNoCoordsBitmap.isEmpty()) {
				final ILocation cleansedScope = scope.getCleansedLocation();
				slicingAnalysisHierarchiesNoCoordsBitmap.forEachEntry((h, noCoordsBitmap) -> {
					if(cleansedScope.getLevelDepth(h) == 0) {
						// Marks bit size, read before super.append runs.
						noCoordsBitmap.set(size);
					}
					// Returning true keeps the Trove iteration going, and false would stop it.
					return true; //forEachEntry strategy
				});
			}
			return super.append(scope);
		}
		
		@Override
		protected void populateFiltersForLocation(
				final IScopeLocation scope,
				final int locId,
				final List<Filter> filters) {
			if(!slicingAnalysisHierarchiesNoCoordsBitmap.isEmpty()) {
				final ILocation cleansedScope = scope.getCleansedLocation();
				slicingAnalysisHierarchiesNoCoordsBitmap.forEachEntry((h, noCoordsBitmap) -> {
					if(cleansedScope.getLevelDepth(h) == 0) {
						// A scope with no coordinate on this hierarchy is restricted to appended
						// locations that also had none there.
						andFilter(noCoordsBitmap, filters, filters.size(), false);
					}
					return true; //forEachEntry strategy
				});
			}
			super.populateFiltersForLocation(scope, locId, filters);
		}
	}
}
