package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.IClone;

/**
 * Dedicated implementation of the {@link ILocationList} for points. Points may be interpreted as vectors with
 * components <code>(hc-1, lc-1, hc-2, lc-2, ...)</code><br>
 * where <code>hc</code> is the hierarchy uid and <code>lc</code> is the level index.
 * 
 *
 */
public interface IPointLocationList extends IClone<IPointLocationList> {

	/**
	 * Optional. Returns the scope associated with this instance. May return <code>null</code> if the scope is
	 * unspecified.
	 * 
	 * @return the scope
	 */
	IScopeLocation getScope();

	/**
	 * @return the number of locations/points in this instance
	 */
	int size();

	/**
	 * @return the hierarchical mapping associated with this instance
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Checks if the specified component of this object is expressed.
	 * 
	 * @param componentIndex the index for this component
	 * @return <code>true</code> if the specified component is expressed, <code>false</code> otherwise.
	 */
	boolean isCoordinateExpressed(int componentIndex);

	/**
	 * Computes the union of the points of this instance with the specified scope point.
	 * 
	 * @param scopeLocation the scope locations
	 * @return the expanded point location list
	 */
	IPointLocationList expandScope(IScopeLocation scopeLocation);

	/**
	 * Looks for the specified location and returns assocated index of {@link #getDictionarizedCoordinate(int, int)
	 * dictionarized location coordinates}, if found, -1 otherwise.
	 * 
	 * @param location the location
	 * @return the index of this location in ignore level and hierarchy with replacement mode
	 */
	int getIndex(ILocation location);

	/**
	 * Maps the specified covering point to the specified target.
	 * 
	 * @see #createMappingBuffer()
	 * 
	 * @param point a source covering point
	 * @param mappingTarget a target buffer for mapping
	 * 
	 * @return the covering mask + the valid mapping index
	 */
	long mapCoveringLocation(IPointLocationReader point, int[] mappingTarget);

	/**
	 * Maps the specified scoped point to the specified target.
	 * 
	 * @see #createMappingBuffer()
	 * 
	 * @param point a source scoped point
	 * @param mappingTarget a target buffer for mapping
	 * @return the mapping index, <code>-1</code> otherwise
	 */
	long mapLocationInScope(IPointLocationReader point, int[] mappingTarget);

	/**
	 * Maps the specified some points to the specified target.
	 * 
	 * @param point a source point
	 * @return the location index
	 */
	int mapLocation(ILocation point);

	/**
	 * Creates a buffer of dictionary ids with size of the hierarchical mapping hierarchies.
	 * 
	 * @return the mapping buffer
	 */
	int[] createMappingBuffer();

	/**
	 * Dictionary id of one component of a point; mappingIndex follows the hierarchical mapping
	 * order.
	 */
	int getDictionarizedCoordinate(int locationIndex, int mappingIndex);

	/**
	 * Decoded coordinate for a location at a hierarchy and level.
	 */
	Object getCoordinate(int locationIndex, int hierarchy, int level);

	/**
	 * Coordinates of one point as a copy grouped by hierarchy then level.
	 */
	Object[][] arrayCopy(int pointIndex);

	/**
	 * Hash over the first componentCount components only.
	 */
	int computeHashCode(int componentCount);

	/**
	 * Visits every point; the procedure returns false to stop early.
	 */
	void forEachPoint(IPointProcedure pointProcedure);

	/**
	 * Serializable form used to rebuild a clone of this list elsewhere.
	 */
	IPointLocationListTransporter createTransporter();

	/**
	 * Filter that keeps only the points matching the given scope.
	 */
	IPointListReductionFilter createReductionFilter(IScopeLocation scopeLocation);
}
