/*
 * Wraps a location together with its cleansed form and the standard point or points it covers,
 * while the ILocation methods delegate to the wrapped location, so hashing and equality follow
 * that location. The factories choose the pattern. asStandardScope reuses an existing instance.
 * createStandardScopeLocation builds a pattern only for range locations and may return null.
 * createStandardFromScopeLocation reuses a scope's pattern when cleansing leaves its location
 * unchanged. The constructor then decides whether one standard point is enough or several are
 * needed.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PointLocationBuilder;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;

public class StandardScopeLocation implements ILocation {

	protected final ILocation location;

	protected final ILocation cleansedLoc;

	/**
	 * Null in the no-pattern case, where wildcards is empty and a single standard point is used.
	 */
	protected final IPointLocationPattern pattern;
	
	/**
	 * Cache of {@link #pattern pattern} wildcards (INT < 0)
	 */
	protected final int[] wildcards;
	
	/**
	 * Null iff this location is not flat
	 */
	protected final int[] flatStandardPoint; // Point with wildcards < 0
	
	/**
	 * Null iff this location is flat
	 */
	protected final int[][] nonFlatStandardPoint; // Points with wildcards < 0
	
	
	public static final StandardScopeLocation asStandardScope(ILocation location, IHierarchicalMapping mapping) {
		if (location instanceof StandardScopeLocation) {
			return (StandardScopeLocation) location;
		}
		return createStandardScopeLocation(location, mapping);
	}

	public static final StandardScopeLocation createStandardScopeLocation(ILocation location, IHierarchicalMapping mapping) {
		final ILocation cleansedLoc = LocationUtil.cleanseLocation(location, mapping, true);
		// Range is tested on the original location; a non-range location gets no pattern and
		// exactly one standard point.
		if(location.isRange()){
			// Sized with the standard coordinate count, whereas ScopeLocation uses the full
			// coordinate count.
			final IPointLocationBuilder builder = PointLocationBuilder.createBuilderFromCleansedLocation(cleansedLoc, mapping, mapping.getStandardCoordinateCount());
			if(builder != null){
				return new StandardScopeLocation(location, cleansedLoc, builder, mapping);
			}
			else{
				// Callers must handle null when no builder can be made from the cleansed range.
				return null;
			}
		}
		else{
			// "Fake" (virtual) builder (It would work too to actually build a builder from the point...)
			return new StandardScopeLocation(location, cleansedLoc, null, mapping); 
		}
	}

	public static final StandardScopeLocation createStandardFromScopeLocation(IScopeLocation scope, IHierarchicalMapping mapping) {
		final ILocation cleansedLoc = LocationUtil.cleanseLocation(scope.getCleansedLocation(), mapping, true);
		final IPointLocationPattern pattern;
		// This is an identity check. If cleansing returned the same instance, the scope's pattern
		// still fits and is reused. That pattern may be null when the scope had none, which sends
		// the constructor down its no-pattern branch.
		if (cleansedLoc == scope.getCleansedLocation()) {
			pattern = scope.getPointLocationPattern();
		} else {
			pattern = new PointLocationBuilder(mapping, cleansedLoc);
		}
		return new StandardScopeLocation(scope.getScope(), cleansedLoc, pattern, mapping);
	}

	public StandardScopeLocation(ILocation location, ILocation cleansedLocation, IPointLocationPattern pattern, IHierarchicalMapping mapping) {
		this.location = location;
		this.cleansedLoc = cleansedLocation;
		if(pattern != null){
			this.pattern = pattern;
			this.wildcards = pattern.getWildcardCoordinates();
			
			// Flat means that no wildcard coordinate holds a collection of members, so one
			// standard point describes the location; otherwise locationToStandardPoints yields
			// several points.
			final boolean locationIsFlat = isFlatLocation(cleansedLocation, wildcards, mapping);
			if(locationIsFlat){
				flatStandardPoint = mapping.locationToStandardPoint(cleansedLocation);
				nonFlatStandardPoint = null;
			}
			else{
				flatStandardPoint = null;
				nonFlatStandardPoint = mapping.locationToStandardPoints(cleansedLocation);
			}
		}
		else{
			// No wildcard no pattern 
			this.pattern = null;
			// An empty array rather than null keeps getWildcards non-null, so callers can loop
			// over it without a null check.
			this.wildcards = new int[0];
		
			flatStandardPoint = mapping.locationToStandardPoint(cleansedLocation);
			nonFlatStandardPoint = null;
		}
	}
	
	protected boolean isFlatLocation(ILocation location, int[] wildcards, IHierarchicalMapping mapping) {
		// Could be done in a much more sophisticated way, but well, try the most cheap things first...
		final int numWc = wildcards.length;
		for(int wc = 0; wc < numWc; wc++){
			final int c = wildcards[wc];
			// Converts the mapping's 1-based hierarchy ordinal to the location's 0-based index; a
			// coordinate in hierarchy 3 reads hierarchy 2 of the location.
			final int h = mapping.getHierarchyIndex(c)-1; // IMdx returns 1-based hierarchy ordinal
			final int l = mapping.getLevelIndex(c);
			final Object coordinate = location.getCoordinate(h, l);
			// One collection-valued wildcard level is enough to make the location non-flat, so the
			// loop stops at the first one; with no wildcards the method returns true.
			if(coordinate instanceof Collection<?>){
				return false;
			}
		}
		return true;
	}

	public ILocation getUnderlyingLocation() {
		return location;
	}

	public ILocation getCleansedLocation() {
		return cleansedLoc;
	}

	public IPointLocationPattern getPattern() {
		return pattern;
	}

	public int[] getWildcards() {
		return wildcards;
	}
	
	public int[] getFlatStandardPoint() {
		return flatStandardPoint;
	}
	
	public int[][] getNonFlatStandardPoint() {
		return nonFlatStandardPoint;
	}

	// ---------------------------------------------------------------------------
	// --- {@link ILocation} implementation
	// ---------------------------------------------------------------------------

	@Override
	public int getHierarchyCount() {
		return location.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		return location.getLevelDepth(hierarchyIndex);
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		return location.getCoordinate(hierarchyIndex, levelIndex);
	}

	@Override
	public Object[][] arrayCopy() {
		return location.arrayCopy();
	}

	@Override
	public boolean isRange() {
		return location.isRange();
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return location.createPattern(pattern);
	}

	@Override
	public ILocationPattern createWildCardPattern() {
		return location.createWildCardPattern();
	}

	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		return location.equals(other);
	}

}
