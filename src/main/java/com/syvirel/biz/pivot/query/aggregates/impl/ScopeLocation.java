package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PointLocationBuilder;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * @hidden
 */
public class ScopeLocation implements IScopeLocation {

	protected final IHierarchicalMapping mapping;
	protected final ILocation location;
	protected final ILocation cleansedLoc;

	protected final int[] point; // Point with wildcards < 0

	protected final IPointLocationBuilder builder;

	/**
	 * Cache of {@link #point point} wildcards (INT < 0)
	 */
	protected final int[] wildcards;

	public ScopeLocation(ILocation location, IHierarchicalMapping mapping) {
		// Cleanses with a false flag, unlike StandardScopeLocation, which passes true. The result
		// then goes through the constructor that picks point or builder depending on whether the
		// location is a range.
		this(location, LocationUtil.cleanseLocation(location, mapping, false), mapping);
	}

	/**
	 * Point and wildcards are taken from the given builder. With a null builder both stay null, so
	 * createBuilder() returns null and getWildcardIndex cannot be used.
	 */
	public ScopeLocation(ILocation location, ILocation cleansedLoc, IHierarchicalMapping mapping, IPointLocationBuilder builder) {
		this.mapping = mapping;
		this.location = location;
		this.cleansedLoc = cleansedLoc;
		this.builder = builder;
		if(this.builder != null){
			point = this.builder.getScopePoint();
			wildcards = this.builder.getWildcardCoordinates();
		}
		else{
			point = null;
			wildcards = null;
		}
	}

	public ScopeLocation(ILocation location, ILocation cleansedLoc, IHierarchicalMapping mapping) {
		this.mapping = mapping;
		this.location = location;
		this.cleansedLoc = cleansedLoc;
		
		// A range needs a builder to encode its wildcard coordinates in the point. If no builder
		// can be built from the cleansed location, point and wildcards are both null.
		if(cleansedLoc.isRange()){
			builder = PointLocationBuilder.createBuilderFromCleansedLocation(cleansedLoc, mapping, mapping.getCoordinateCount());
			if(builder != null){
				point = builder.getScopePoint();
				wildcards = builder.getWildcardCoordinates();
			}
			else{
				point = null;
				wildcards = null;
			}
		}
		else{
			point = mapping.locationToPoint(cleansedLoc);
			builder = null; // Not needed in this case
			// Empty rather than null, so a point location reads as having zero wildcards.
			wildcards = new int[0];
		}
	}
	
	// -------------------------------------------------------------------------------------------
	// --- {@link IPointLocation} implementation
	// -------------------------------------------------------------------------------------------

	@Override
	public ILocation getScope() {
		return location;
	}

	@Override
	public ILocation getCleansedLocation() {
		return cleansedLoc;
	}

	@Override
	public int[] getPoint() {
		return point;
	}

	@Override
	public IPointLocationPattern getPointLocationPattern() {
		return builder;
	}

	/**
	 * This {@link ScopeLocation} is immutable, but its underlying
	 * {@link IPointLocationBuilder} isn't.
	 * Moreover, this {@link ScopeLocation} is useless for obtaining further
	 * impacted locations, by definition (it's a description of the sources which contributed
	 * to current entries in the target of an aggregation query), but is required to give decent
	 * performance to algorithms that provides the descriptions of potential contributions to 
	 * entries in the target (i.e., {@link ILocation}s without wildcard).
	 * Therefore it is necessary to construct an IPointLocation pointing to the
	 * same place than {@link #point}(see {@link #getPoint()}.
	 * @return a mutable builder that can be used to construct new IPointLocations.
	 */
	public IPointLocationBuilder createBuilder() {
		// Always returns a new mutable builder, never the shared one, since this scope must stay
		// unchanged. It returns null only when no point could be computed.
		if (builder != null) {
			return builder.createBuilder();
		} else {
			// Create a builder from the point corresponding to the location.
			if(point != null){
				// The cleansed location's hash is passed along with the point and its empty
				// wildcard array.
				return new PointLocationBuilder(mapping, cleansedLoc, cleansedLoc.hashCode(), point, wildcards);
			}
			else{
				return null;
			}
		}
	}

	/**
	 * @return the cached wildcard coordinates, may be null
	 */
	@Override
	public int[] getWildcards() {
		return wildcards;
	}

	/**
	 * Decodes the position of a wildcard from {@link #point}
	 * using the following equation : wildcardIdx = -point[mappingIdx] - 2;
	 *
	 * @param mappingIdx The index of a mapped coordinate
	 * @return the position of a wildcard for the given mapped coordinate mappingIdx,
	 *         or -1 if point[mappingIdx] >= 1.
	 */
	public int getWildcardIndex(int mappingIdx) {
		// Requires a non-null point. The index is -val - 2, so -2 gives 0 and -5 gives 3; a
		// positive value gives -1.
		final int val = point[mappingIdx]; 
		return val < 1 ? -val - 2 : -1;
	}

	// ---------------------------------------------------------------------------
	// --- {@link ILocation} implementation
	// ---------------------------------------------------------------------------

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return mapping;
	}

	/**
	 * The ILocation methods answer from the original scope, not from the cleansed location.
	 */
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

	/**
	 * Hashes like the wrapped original scope, so lookups keyed by that location find this wrapper
	 * too.
	 */
	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		return location.equals(other);
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(location);
	}

	/**
	 * Takes care of casting a {@link ILocation} into an
	 * {@link IScopeLocation} if it is already, or wraps it in a
	 * new {@link ScopeLocation} otherwise.
	 * @param location the location to convert
	 * @param mapping the hierarchical mapping
	 * @return the location as an {@link IScopeLocation}
	 */
	public static final IScopeLocation asScopeLocation(ILocation location, IHierarchicalMapping mapping) {
		// An existing IScopeLocation is returned unchanged, and the mapping argument is then
		// ignored.
		if (location instanceof IScopeLocation) {
			return (IScopeLocation) location;
		}
		return new ScopeLocation(location, mapping);
	}
}
