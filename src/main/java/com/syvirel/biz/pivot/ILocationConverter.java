package com.syvirel.biz.pivot;

import java.util.HashSet;
import java.util.Map;

/**
 * Converters allows to convert members coordinate parts into {@link ILocation locations}.
 *
 */
public interface ILocationConverter {

	/**
	 * Converts a member coordinate part to a location.
	 *
	 * @param coordinates the member coordinate part. Must be a Map named by the hierarchy name and
	 *        valued by its member part(a value or a value array). See a full coordinate example
	 *        below:
	 *        <li>Product = [Clothes, Pants],
	 *        <li>Location = [China, Beijing],
	 *        <li>Time = [2012, Q1, December, 2012-12-12]
	 * @param forceAppend indicate if nonexistent members should be created. Must be FALSE when called from query
	 * @return the corresponding ILocation or null if the path does not match any existing path and
	 *         forceAppend parameter is false.
	 */
	ILocation computeLocation(Map<String, ? extends Object> coordinates, boolean forceAppend);

	/**
	 * Gets a map of ordinals for unique fully-qualified level names. It is not an IVersionAware
	 * object.
	 *
	 * @return the map of ordinals or {@code null} if non-unique levels were already
	 *         found.
	 */
	Map<String, int[]> getLevelOrdinalsCache();

	/**
	 * Gets a set of non-unique level names.
	 *
	 * @return the set of non-unique level names.
	 */
	HashSet<String> getNonUniqueLevels();

}
