package com.syvirel.biz.pivot;

import com.syvirel.fwk.QuartetException;

import java.util.Collection;
import java.util.Map;

/**
 * Gives the location corresponding to coordinate when it is known. And gives possible location
 * among a list of same type coordinate when not enough information is given in the original
 * coordinates, DO NOT create them.
 *
 */
public interface ILocationDiscriminator {

	/**
	 * Discriminate a Map of coordinates and gives its corresponding location(s).
	 *
	 * @param coordinates the coordinates
	 * @return locations.
	 *
	 * @throws QuartetException if the discrimination fails
	 */
	Collection<ILocation> discriminate(Map<String, Object> coordinates) throws QuartetException;

	/**
	 * Discriminates a collection of coordinates and gives their corresponding locations.
	 *
	 * @param coordinatesList a collection of coordinates
	 * @return the corresponding locations.
	 *
	 * @throws QuartetException if the discrimination fails
	 */
	Collection<ILocation> discriminate(final Collection<Map<String, Object>> coordinatesList) throws QuartetException;
}
