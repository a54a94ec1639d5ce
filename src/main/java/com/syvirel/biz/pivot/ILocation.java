package com.syvirel.biz.pivot;

/**
 * A {@code ILocation} is a sequence of {@link IHierarchy hierarchies} paths (hierarchies coordinates)
 * that represents a unique aggregate (cell or sub-cube location) within a cube.
 *
 * A {@code ILocation} can either be leaf-level (without {@code null} coordinate
 * {@link #isRange() isRange()} returns false) or a wildcard location (including at least one
 * {@code null} coordinate, {@link #isRange() isRange()} returns true).
 * The {@code null} coordinate denotes a 'wildcard'.
 * <p>
 * A null coordinate is used meaning that the locations constraints
 * is partial along that hierarchy.
 * A hierarchy with no {@code null} value represents an exact/complete aggregation.
 * <p>
 * For instance, in a cube with dimensions {Product, Location, Time} and measure Profit,
 * the following locations are equally possible:
 * <li>{*, *, 2012} =&gt; all Products, all Locations in Year 2012
 * <li>{*, *, *} =&gt; all Products, all Locations, all Years
 * <li>{MacBook, Paris, 2007} =&gt; exactly MacBook in Paris in 2007
 * <p>
 * In locations, the members representation depends on the hierarchy it is attached to.
 *
 * @see ILocationPattern
 *
 */
public interface ILocation {

	/** {@link #hashCode()} made up value assigned to a wildcard coordinate. */
	public static final int WILDCARD_HASHCODE = 0xDEADBEEF;

	// PROPERTY KEYS

	/** Default FQN Hierarchy separator. */
	String DEFAULT_HIERARCHY_SEPARATOR = "|";

	/** System property containing the separator character used for the diplay of FQN hierarchy path. */
	String HIERARCHY_SEPARATOR_SYSTEM_PROPERTY_KEY = "activepivot.location.separator.hierarchy";

	/** Hierarchy separator, {@code |} by default. */
	String HIERARCHY_SEPARATOR = System.getProperty(HIERARCHY_SEPARATOR_SYSTEM_PROPERTY_KEY, DEFAULT_HIERARCHY_SEPARATOR);

	/** Default level separator. */
	String DEFAULT_LEVEL_SEPARATOR = "\\";

	/** System property containing the separator character used for FQN member display. */
	String LEVEL_SEPARATOR_SYSTEM_PROPERTY_KEY = "activepivot.location.separator.level";

	/** Level separator, {@code \} by default. */
	String LEVEL_SEPARATOR = System.getProperty(LEVEL_SEPARATOR_SYSTEM_PROPERTY_KEY, DEFAULT_LEVEL_SEPARATOR);

	/** Default wilcard. */
	String DEFAULT_WILDCARD = "[*]";

	/** System property containing the wildcard string. */
	String WILDCARD_SYSTEM_PROPERTY_KEY = "activepivot.location.wildcard";

	/** Wildcard identifier for a member path. */
	String WILDCARD = System.getProperty(WILDCARD_SYSTEM_PROPERTY_KEY, DEFAULT_WILDCARD);

	/** @return the number of coordinates (number of hierarchies). */
	int getHierarchyCount();

	/**
	 * Gets the depth of the hierarchy coordinate in the given hierarchy.
	 *
	 * @param hierarchyIndex hierarchy index (between [0, hierarchyCount[)
	 * @return the number of coordinates in this hierarchy.
	 */
	int getLevelDepth(int hierarchyIndex);

	/**
	 * Gets the coordinate of the {@code hierarchyIndex}th hierarchy and the {@code level} depth of
	 * the member.
	 *
	 * @param hierarchyIndex index of the hierarchy (from 0 to getHierarchyCount() - 1)
	 * @param level level of the member in the hierarchy
	 * @return the coordinate.
	 */
	Object getCoordinate(int hierarchyIndex, int level);

	/**
	 * Retrieves a copy of the coordinates for each hierarchy.
	 *
	 * @return an hierarchy indexed array of coordinate path.
	 */
	Object[][] arrayCopy();

	/**
	 * Determines whether this location represents a single cell or a range of cell, in the case someone wants to optimize the
	 * getAggregates query.
	 *
	 * @return {@code true} if there is at least one {@code null} coordinate.
	 */
	boolean isRange();

	/**
	 * Build a {@link ILocationPattern} from this location and from a given hierarchies masking. The
	 * mask is a 2 dimension array defined in regard of the coordinates depth (related to this
	 * location). For example:
	 *
	 * <pre>
	 * ILocation location = ...
	 * boolean[][] mask = new boolean[location.getHierarchyCount()][];
	 *
	 * mask[0] = new boolean[] { true, false, true }; // masking coordinate at level 0 and 2 of the hierarchy 0
	 * mask[1] = new boolean[] { true, true };        // masking all coordinates of the hierarchy 1
	 * mask[2] = new boolean[] { false, false };      // masking nothing of the hierarchy 2
	 *
	 * ILocationPattern maskedLoc = location.createPattern(mask);
	 * </pre>
	 *
	 * @param coordinatePattern a two dimension boolean array for the coordinate masking
	 * @return a location pattern generated from this location and the given mask
	 */
	ILocationPattern createPattern(boolean[][] coordinatePattern);

	/**
	 * Create a total range location pattern from this location.
	 *
	 * @return a location pattern.
	 */
	ILocationPattern createWildCardPattern();

	/**
	 * Redeclared to make value hashing part of the contract. Locations are compared by their
	 * coordinates, and a wildcard coordinate hashes as WILDCARD_HASHCODE, so range locations can
	 * be used as map keys.
	 */
	@Override
	int hashCode();

	/**
	 * Must agree with hashCode: two locations with the same coordinates, wildcards included, must
	 * be equal, or lookups in hash-based caches keyed by location will miss.
	 */
	@Override
	boolean equals(Object other);
}
