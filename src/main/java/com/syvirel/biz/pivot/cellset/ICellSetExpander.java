package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;
import java.util.Set;

/**
 * Utility interface to create the expansion of a set of {@link ILocation locations}
 * along the hierarchy constrained locations.<br>
 * <p>
 * This expander relies on the hierarchical path of each location with the hierarchy
 * actual levels. By decreasing the hierarchical path to the lowest array common level among
 * the hierarchy of the cube, the original {@link ILocation} can be expanded.
 * 
 */
public interface ICellSetExpander {

	/**
	 * Expands an array of location along each hierarchy level path.<br>
	 * <p>
	 * Each hierarchy expands the location to its lowest level relative to the
	 * longest hierarchy path.
	 * 
	 * @param coordinates The point coordinates source.
	 * 
	 * @return The set of all new generated {@link ILocation locations}
	 */
	Set<ILocation> expandLocations(Collection<ILocation> coordinates);
}
