package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * A location is a simple tuple pointing on aggregates in a cube.
 * <ul>
 * <li>contains a virtual point, never exposed by the topology</li>
 * <li>contains a real exposed point, that can be linked to an event, next ot the virtual point</li>
 * </ul>
 * 
 *
 */
public interface IScopeLocation extends ILocation {

	/**
	 * The scope, meaning the virtual part of the location that the topology never exposes.
	 */
	ILocation getScope();

	/**
	 * The location without its scope, holding only the exposed point.
	 */
	ILocation getCleansedLocation();

    /**
     * Coordinates of the point; getWildcards gives which of them are wildcards.
     */
    int[] getPoint();

    IPointLocationPattern getPointLocationPattern();

	IPointLocationBuilder createBuilder();

	int[] getWildcards();

	/**
	 * Index of the i-th wildcard coordinate.
	 */
	int getWildcardIndex(int i);

	IHierarchicalMapping getHierarchicalMapping();
}
