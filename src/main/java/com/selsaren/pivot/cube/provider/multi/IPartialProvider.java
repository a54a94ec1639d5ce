package com.selsaren.pivot.cube.provider.multi;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.Map;

/**
 * Root interface for partial providers.
 *
 */
public interface IPartialProvider {

	/**
	 * Computes the <b>affinity</b> for this location.
	 *
	 * The higher the affinity is, the more relevant is this partial provider for the underlying location.
	 *
	 * @param location A location to compute affinity for
	 * @return The <b>affinity</b> of this provider with the location. An affinity of 0 means that the provider cannot provide data for this location
	 */
	public int getLocationAffinity(ILocation location);

	/**
	 * Gets the partial hierarchies.
	 *
	 * @return the name of the partial hierarchies.
	 */
	public Map<String, Map<String, Integer>> getPartialHierarchies();

	/**
	 * Gets the partial measures.
	 *
	 * @return measure provider.
	 */
	public IMeasuresProvider getMeasures();

}
