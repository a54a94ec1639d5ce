package com.syvirel.biz.pivot;

/**
 * (Constant) Pattern allowing to map {@link IPointLocationReader} to {@link IPointLocation}
 * instances. Each instance supports a specific {@link ILocation scope}.
 * It can contain one or more {@link #getWildCardCount() wild cards coordinates}
 * in order to cover a unique {@link IPointLocation point} or a set.<br>
 * <br>
 * Note that the concrete location signification is not part of its interface. Subclasses logic
 * has to implement it.
 *
 * 
 * @see IPointLocation
 */
public interface IPointLocationPattern {
	/**
	 * A partially complete location used a scope for this pattern. May contain
	 * some dictionarized coordinates
	 *
	 * @return the scope of this pattern
	 */
	ILocation getScope();

	/**
	 * @return the specified components of this pattern
	 */
	int[] getScopePoint();

	/**
	 * @return the wildcard coordinates of this pattern
	 */
	int[] getWildcardCoordinates();

	/**
	 * Number of wildcard coordinates; zero means the pattern covers one single point.
	 */
	int getWildCardCount();

	/**
	 * Hierarchy of a wildcard, for wildCardIndex from zero to getWildCardCount() minus one.
	 */
	int getHierarchy(int wildCardIndex);

	int getLevel(int wildCardIndex);

	/**
	 * Inverse of getHierarchy and getLevel.
	 */
	int getWildCardIndex(int hierarchy, int level);

	boolean contains(ILocation testedLocation);

	/**
	 * Array is indexed by wildcard index and holds dictionary ids.
	 */
	IPointLocation generate(int[] wildCardCoordinates);

	/**
	 * New builder that starts from this pattern's scope.
	 */
	IPointLocationBuilder createBuilder();
}
