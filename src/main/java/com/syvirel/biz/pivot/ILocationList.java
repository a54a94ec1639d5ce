package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

/**
 * Interface for a list of {@link ILocation locations}.<br>
 * <br>
 * Locations are considered as rows,
 * and their coordinates as columns.<br>
 * <br>
 * Column names are distributed in
 * a two dimensional space: hierarchy, level.
 * <br>
 * Note that a single coordinate of a location can be decomposed into as many columns as their are levels in the location's
 * hierarchy. For example, a single location coordinate for the <i>Store</i> hierarchy, at the <i>Country</i> level,
 * composed of the <i>England</i> member value, can be decomposed into as many columns as the <i>Store</i> hierarchy has levels,
 * with the coordinate value being <i>England</i> for the <i>Country</i> level and <i>All</i> for all others.<br>
 * Each element of the coordinate is therefore defined by its column's two-dimensional location in hierarchy, level.<br>
 * 
 *
 */
public interface ILocationList {

	/**
	 * Retrieves the number of elements in this list.
	 * 
	 * @return The number of locations in this list.
	 */
	int getLocationCount();

	/**
	 * Retrieves the size of the specified hierarchy (number of levels).<br>
	 * <br>
	 * Returns <em>0</em> if the hierarchy is not represented in this location list.
	 * 
	 * @param hierarchyIndex The hierarchy index.
	 * 
	 * @return the number of columns in a hierarchy.
	 */
	int getHierarchyCount(int hierarchyIndex);

	/**
	 * Retrieves the level depth of the specified hierarchy and level.<br>
	 * <br>
	 * Returns <em>-1</em> if the level is not represented in this location list.
	 * 
	 * @param hierarchyIndex The hierarchy index.
	 * @param levelIndex The level index.
	 * 
	 * @return the level depth or {@code -1}.
	 * 
	 * @see #getHierarchyCount(int)
	 */
	int getLevelDepth(int hierarchyIndex, int levelIndex);

	/**
	 * Retrieves the content of the specified column for the given element index.<br>
	 * <br>
	 * The semantics of the returned data depends on the implementation,
	 * but accessing the {@link #getLocation(int) reconstructed location object} must be equivalent.
	 * 
	 * @param index The element index in this list.
	 * @param hierarchy The hierarchy of the column.
	 * @param level The level of the column.
	 * 
	 * @return The element's coordinate at the specified column location.
	 */
	Object getCoordinate(int index, int hierarchy, int level);

	/**
	 * Retrieves an element of this list as a location object.
	 * 
	 * @param index The element index in this list.
	 * 
	 * @return The location.
	 */
	ILocation getLocation(int index);

	/**
	 * Iterates over all locations in this list.
	 * 
	 * @param procedure The {@link ILocationProcedure projection procedure} to call for each location in this list.
	 */
	void forEachLocation(ILocationProcedure procedure);

	/**
	 * Executes the given {@link IIndexProcedure ranged procedure} for each element of this list.<br>
	 * <br>
	 * To obtain the content for an element, simply call {@link #getCoordinate(int, int, int)} or {@link #getLocation(int)}
	 * with the {@link IIndexProcedure#execute(int)}ed index.
	 * 
	 * @param procedure The {@link IIndexProcedure procedure} to call on the range of element indexes.
	 */
	void forEachLocation(IIndexProcedure procedure);

}
