package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ILocation;

import java.util.Set;

/**
 * Stores the result of a locations expansion, which is composed by a set of expanded locations, and by a set of removed locations.
 */
public interface IExpandLocationsResult {

	/**
	 * @return The expanded locations set
	 */
	Set<ILocation> getExpandedLocations();

	/**
	 * @return The removed locations.
	 */
	Set<ILocation> getRemovedLocationsCandidates();

	/**
	 * @return the maximum size of the expanded locations
	 */
	int getExpandedLocationsMaxSize();

	/**
	 * Add a location to the expanded locations.
	 *
	 * @param loc
	 *            The new expanded location to add
	 */
	boolean addExpandedLocation(ILocation loc);

	/**
	 * Add a locations set to the expanded locations.
	 *
	 * @param expandedLocations
	 *            The locations to add
	 */
	boolean addExpandedLocations(Set<ILocation> expandedLocations);

	/** Set the expanded locations to null, so the expansion of a location failed */
	void setExpandedLocationsToNull();

	/**
	 * Add a location to the removed locations.
	 */
	void addRemovedLocationCandidates(ILocation loc);

	/**
	 * Add a locations set to the removed locations.
	 *
	 * @param removedLocations
	 *            The locations to add
	 */
	void addRemovedLocationsCandidates(Set<ILocation> removedLocations);

}
