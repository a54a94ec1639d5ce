package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.io.Serializable;

/**
 * Interface for locations mappings. 
 * 
 * <br>
 * The pattern store the location indexed by hierarchy and level index. Each location has a given number of wildcard coordinates
 * represented by their wildcard index followed by the wildcard coordinate value. A location coordinate specifier has the
 * following format:
 * 
 * level_id | wc_idx | wc_coord (int value)
 * 
 */
public interface ILocationPattern extends Serializable {

	/**
	 * Location this pattern is built around; wildcard coordinates are filled in from it by the
	 * generate methods.
	 */
	ILocation getReference();

	/**
	 * Number of specified coordinates, each indexed by a pattern index usable with getHierarchy,
	 * getLevel and getLevelDepth.
	 */
	int getPatternCount();

	/** @return the number of hierarchies with at least one specified coordinate */
	int getHierarchyCount();

	/**
	 * Hierarchy of the coordinate at the given pattern index, in range zero to getPatternCount()
	 * minus one.
	 */
	int getHierarchy(int index);

	/**
	 * Level of the coordinate at the given pattern index; paired with getHierarchy for the same
	 * index.
	 */
	int getLevel(int index);

	/**
	 * Inverse of getHierarchy and getLevel for one hierarchy and level.
	 */
	int getPatternIndex(int hierarchy, int level);

	int getLevelDepth(int index);

	/**
	 * Whether every wildcard coordinate of the reference is covered by this pattern.
	 */
	boolean coversAllWildcards();

	Object[][] arrayCopy();

	@Override
	int hashCode();

	/**
	 * @param location a location
	 * @return the dictionarized coordinates on the specified, in the order given by {@link #getHierarchy(int)} and
	 *         {@link #getLevel(int)}. Unset coordinate will be set to <code>null</code>.
	 */
	Object[] extractValues(ILocation location);

	/**
	 * Same as the single-argument form, but writes into a caller array sized at least
	 * getPatternCount().
	 */
	void extractValues(ILocation location, Object[] output);

	void extractValues(ILocationList locationList, int index, Object[] output);

	/**
	 * Values are read in pattern index order, as produced by extractValues.
	 */
	ILocation generate(Object[] wildCardCoordinates);

	ILocation generate(ILocationList locationList, int index);

	ILocation generate(IHierarchicalMapping hierarchicalMapping, int[] wildCardCoordinates);

	ILocation intersect(ILocation other);

	boolean contains(ILocation location);

}
