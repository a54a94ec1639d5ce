package com.syvirel.biz.pivot;

import java.util.HashSet;
import java.util.Map;

/**
 * Creates locations converters dedicated to their {@link IActivePivotVersion versions}
 *
 */
public interface ILocationConverterFactory {
	/**
	 * Creates a dedicated converter for a version.
	 *
	 * @param version the corresponding {@link IActivePivotVersion}
	 * @return the dedicated converter
	 */
	ILocationConverter createLocationConverter(IActivePivotVersion version);

	/**
	 * Gets the cached common between all converters map of ordinals for unique fully-qualified
	 * level
	 * names.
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
