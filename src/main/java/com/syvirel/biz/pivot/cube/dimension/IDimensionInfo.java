package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;

import java.util.Set;

/**
 * Dimension metadata; the ordinal is documented as unique, so it can key dimensions within a cube.
 */
public interface IDimensionInfo extends IOlapElement{
	
	/**
	 * dimension ordinal (unique)
	 */
    int getOrdinal();
	
	/**
	 * The group this dimension is in.
	 */
    Set<String> getGroups();
	
	/**
	 * dimension type
	 */
	IDimension.DimensionType getDimensionType();
	
	/**
	 * Visibility of the dimension information.
	 */
	boolean isVisible();
	
}
