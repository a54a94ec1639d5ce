package com.syvirel.biz.pivot;

import java.util.Collection;

/**
 * Expands a location range into multiple locations.
 *
 */
public interface ILocationExpander {

	/**
	 * Expands a location range into list of locations each representing a leaf coordinate.
	 *
	 * @param location the location to expand
	 * @return the collection of expanded locations.
	 */
	Collection<ILocation> expand(ILocation location);

}
