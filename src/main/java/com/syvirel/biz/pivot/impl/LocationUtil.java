package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.logging.MessagesCore;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationFormatter;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.ISubPointLocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.biz.pivot.query.missing.impl.UnresolvedPath;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Utility methods for manipulating {@link ILocation}s.
 */
public class LocationUtil {

	static final Logger logger = MessagesCore.getLogger(LocationUtil.class);

	/** AllMember is a discriminator value used for the special ALL member of ALL levels. */
	public static final Object[] ALLMEMBER_PATH = new Object[] { "AllMember" };

	/** Location formatter */
	private static ILocationFormatter locationFormatter = null;

	/**
	 * @return a formatter for pretty print of Location
	 */
	public static ILocationFormatter getLocationFormatter() {
		// The formatter is created lazily from the Registry. The second check inside the lock
		// keeps two first callers from both creating one.
		if (locationFormatter == null) {
			synchronized (ILocationFormatter.class) {
				if (locationFormatter == null) {
					// Create the formatter
					locationFormatter = Registry.create(ILocationFormatter.class);
				}
			}
		}
		return locationFormatter;
	}

	/**
	 * @return a pretty print of the location
	 */
	public final static String locationToString(ILocation location) {
		return getLocationFormatter().format(location);
	}

	/**
	 * @param stringLocation
	 *            location the discriminators of which are strings
	 * @return an array containing the discriminators of each hierarchy path, with null for each
	 *         wildcard discriminator
	 */
	public static String[][] stringToArrayLocation(String stringLocation) {
		// The -1 limit keeps trailing empty segments, so a trailing separator yields an
		// empty-string entry instead of being dropped.
		final String[] levels = stringLocation.split(Pattern.quote(ILocation.HIERARCHY_SEPARATOR), -1);
		final String[][] results = new String[levels.length][];
		for (int i = 0; i < levels.length; i++) {
			final String[] members = levels[i].split(Pattern.quote(ILocation.LEVEL_SEPARATOR), -1);
			results[i] = new String[members.length];
			for (int j = 0; j < members.length; j++) {
				// the '*' wildcard is translated to null
				if (members[j].equals(ILocation.WILDCARD))
					results[i][j] = null;
				else
					results[i][j] = members[j];
			}
		}
		return results;
	}

	// ---------------------------
	// Java serialization methods
	// ---------------------------

	/**
	 * Serializes location to output
	 */
	public static void writeExternal(ILocation location, ObjectOutput out) throws IOException {
		int numHierarchies = location.getHierarchyCount();
		// The stream holds the hierarchy count, then for each hierarchy its level count followed
		// by its coordinates. readExternal reads exactly this order, so the two must change
		// together.
		out.writeInt(numHierarchies);
		for (int h = 0; h < numHierarchies; h++) {
			int numLevels = location.getLevelDepth(h);
			out.writeInt(numLevels);
			for (int l = 0; l < numLevels; l++)
				out.writeObject(location.getCoordinate(h, l));
		}
	}

	/**
	 * Deserialize location from input
	 */
	public static ILocation readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads the layout written by writeExternal: counts first, then the coordinates of each
		// hierarchy in order.
		int numHierarchies = in.readInt();
		Object[][] locArray = new Object[numHierarchies][];
		for (int h = 0; h < numHierarchies; h++) {
			final int numLevels = in.readInt();
			final Object[] lvlArray = locArray[h] = new Object[numLevels];
			for (int l = 0; l < numLevels; l++) {
				lvlArray[l] = in.readObject();
			}
		}
		return new Location(locArray);
	}

	/**
	 * Compute children locations of the given location on given hierarchy.
	 * 
	 * @param hier
	 * @param location
	 * @return the children locations, empty if there are none
	 */
	public static List<ILocation> computeChildrenLocations(IAxisHierarchy hier, ILocation location) {
		// Check hierarchy validity
		int hierarchyIdx = hier.getOrdinal() - 1;
		// The location index is the hierarchy ordinal minus one. An ordinal of 0, or one beyond
		// the location's hierarchies, is rejected.
		if (hierarchyIdx < 0 || hierarchyIdx >= location.getHierarchyCount()) {
			throw new IllegalArgumentException("Invalid hierarchy " + hier
					+ " for children location computation.");
		}

		// Get current path on hierarchy
		int levelDepth = location.getLevelDepth(hierarchyIdx);
		// A path as deep as the hierarchy already reaches its lowest level, so it has no children.
		if (levelDepth >= hier.getLevels().size()) {
			// No children location
			return Collections.emptyList();
		}
		Object[] coordinates = new Object[levelDepth];
		for (int l = 0; l < levelDepth; l++) {
			coordinates[l] = location.getCoordinate(hierarchyIdx, l);
			// A wildcard or collection does not denote a single member, so its children cannot be
			// listed.
			if (coordinates[l] == null || coordinates[l] instanceof Collection) {
				throw new IllegalArgumentException(
						"Cannot compute children locations because the hierarchy path at "
								+ hierarchyIdx + " is range in " + location);
			}
		}

		// Retrieve lowest level member
		List<? extends IAxisMember> lowestLevelMembers = hier.retrieveMembers(coordinates);
		if (lowestLevelMembers.isEmpty()) {
			return Collections.emptyList();
		}
		// Only the first member matching the path is expanded.
		IAxisMember lowestLevelMember = lowestLevelMembers.get(0);

		// Get location pattern to generate children locations. A 'true' value is set at the new
		// expanded level.
		boolean[][] pattern = new boolean[location.getHierarchyCount()][];
		pattern[hierarchyIdx] = new boolean[levelDepth + 1];
		Arrays.fill(pattern[hierarchyIdx], false);
		// Only the new level is marked, so each generated location keeps the current path and adds
		// one child discriminator at position levelDepth; the other hierarchies keep their
		// coordinates.
		pattern[hierarchyIdx][levelDepth] = true;
		ILocationPattern locationPattern = location.createPattern(pattern);

		// Compute children locations
		List<ILocation> locations = new ArrayList<ILocation>();
		for (IAxisMember child : hier.getChildren(lowestLevelMember)) {
			locations.add(locationPattern.generate(new Object[] { child.getDiscriminator() }));
		}

		return locations;
	}

	/**
	 * Produces a value with 1 bits set in positions from 24 to 32 and related to the hierarchy and
	 * level indexes. Bits are set this way to avoid the cancellation of coordinate hashcode in the
	 * corresponding location hashcode:<br>
	 * if h = hashcode1 ^ hashcode2 ^ hashcode3 ^ ... Then h ^ hashcode1 = hashcode2 ^ hashcode3 ^
	 * ...
	 * 
	 * @param hierarchyIndex
	 * @param levelIndex
	 * @return the mixed value
	 */
	public static int hashMix(int hierarchyIndex, int levelIndex) {
		// The +1 keeps index 0 from adding no bits. Example: hierarchy 2, level 0 gives 3 ^ (1 <<
		// 24) = 16777219.
		return (1 + hierarchyIndex) ^ ((1 + levelIndex) << 24);
	}

	public final static boolean equals(ILocation loc1, ILocation loc2) {

		final int hierarchyCount = loc1.getHierarchyCount();

		if (hierarchyCount != loc2.getHierarchyCount()) {
			return false;
		}

		// preliminary check
		for (int d = 0; d < hierarchyCount; d++) {
			if (loc1.getLevelDepth(d) != loc2.getLevelDepth(d)) {
				return false;
			}
		}

		// Go through path and position per position
		for (int d = 0; d < hierarchyCount; d++) {
			final int levelDepth = loc1.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				Object coordinate1 = loc1.getCoordinate(d, l);
				Object coordinate2 = loc2.getCoordinate(d, l);
				// Range locations are unsupported
				if ((coordinate1 == null && coordinate2 != null) || coordinate1 != null
						&& !coordinate1.equals(coordinate2)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Compare two locations.<br>
	 * <strong>Two different members with the same natural ordering cause an exception to be
	 * thrown.</strong>
	 * 
	 * @param loc1
	 * @param loc2
	 * @return a negative, zero or positive value as loc1 is lower than, equal to or greater than
	 *         loc2
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final static int compare(ILocation loc1, ILocation loc2) {

		final int hierarchyCount = loc1.getHierarchyCount();
		final int hierarchyCount2 = loc2.getHierarchyCount();

		if (hierarchyCount != hierarchyCount2) {
			// Locations are ordered first by hierarchy count, then by path length hierarchy by
			// hierarchy, then coordinate by coordinate in hierarchy order, with null before any
			// value.
			return hierarchyCount - hierarchyCount2;
		}

		// preliminary check
		for (int d = 0; d < hierarchyCount; d++) {
			final int levelDepth1 = loc1.getLevelDepth(d);
			final int levelDepth2 = loc2.getLevelDepth(d);
			if (levelDepth1 != levelDepth2) {
				return levelDepth1 - levelDepth2;
			}
		}

		IComparator<Object> comparator = (IComparator) new NaturalOrderComparator();

		// Go through path and position per position
		for (int d = 0; d < hierarchyCount; d++) {
			final int levelDepth = loc1.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				Object coordinate1 = loc1.getCoordinate(d, l);
				Object coordinate2 = loc2.getCoordinate(d, l);
				// Range locations are unsupported
				if (coordinate1 == null && coordinate2 != null) {
					return -1;
				} else if (coordinate1 != null && coordinate2 == null) {
					return 1;
				} else if (coordinate1 != null && coordinate2 != null) {
					final int diff = comparator.compare(coordinate1, coordinate2);
					if (diff != 0) {
						// If two unequal members ranked equal were treated as equal, the ordering
						// would disagree with equals, so they are reported by an exception instead
						// of returning 0.
						return diff;
					} else if (!coordinate1.equals(coordinate2)) {
						// Not equal but same ordering: report both members
						final String member1 = coordinate1.toString();
						final String member2 = coordinate2.toString();

						throw new QuartetRuntimeException(
								"The following 2 members are not equal but have the same natural ordering ["
										+ member1 + "]  [" + member2 + "]");
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Cleanse a location: coordinates of ALL levels are replaced by "AllMember" (only null,
	 * "AllMember" or collections containing it are accepted), 1-element collections on standard
	 * levels are replaced by their element and, if <code>cleanseAnalysisLevels</code> is true, the
	 * level paths are truncated at the first analysis level.
	 *
	 * @param location
	 * @param mapping
	 * @param cleanseAnalysisLevels
	 *            indicate whether analysis level locations must be cleansed
	 * @return new location if cleansing was necessary, the original location if not.
	 */
	public static ILocation cleanseLocation(ILocation location, IHierarchicalMapping mapping,
			boolean cleanseAnalysisLevels) {
		return cleanseLocation(location, mapping, cleanseAnalysisLevels, null);
	}

	/**
	 * Cleanse a location: coordinates of ALL levels are replaced by "AllMember" (only null,
	 * "AllMember" or collections containing it are accepted), 1-element collections on standard
	 * levels are replaced by their element and, if <code>cleanseAnalysisLevels</code> is true, the
	 * level paths are truncated at the first analysis level.
	 *
	 * @param location
	 * @param mapping
	 * @param cleanseAnalysisLevels
	 *            indicate whether analysis level locations must be cleansed
	 * @param exceptOrdinal
	 *            Hierarchy indexes which are left untouched. Ignored if null.
	 * @return new location if cleansing was necessary, the original location if not.
	 */
	public static ILocation cleanseLocation(ILocation location, IHierarchicalMapping mapping,
			boolean cleanseAnalysisLevels, int[] exceptOrdinal) {

		// A point location is returned as it is unless analysis levels must be cleansed; its ALL
		// coordinates are then not checked.
		if (location.isRange() || cleanseAnalysisLevels) {
			// Cannot perform cleansing directly on location,
			// keep track of modified coordinates to create a new location later on.
			// The object[][] is initialized when we must modify the coordinates.
			Object[][] arrayLocation = null;

			final int numHierarchies = location.getHierarchyCount();

			// Iterate over hierarchies
			for (int h = 0; h < numHierarchies; h++) {

				if (exceptOrdinal != null) {
					boolean matching = false;
					for (int i = 0; i < exceptOrdinal.length; i++) {
						// exceptOrdinal values are compared with the 0-based location index h, not
						// with hierarchy ordinals.
						if (h == exceptOrdinal[i]) {
							matching = true;
							break;
						}
					}
					if (matching) {
						continue;
					}
				}

				List<? extends ILevelInfo> levels = mapping.getLevels(h + 1);
				int depth = location.getLevelDepth(h);

				for (int l = 0; l < depth; l++) {
					switch (levels.get(l).getClassificationType()) {
					case ALL: {
						Object value = location.getCoordinate(h, l);
						// must be "AllMember", null, or a collection containing "AllMember"
						if (!"AllMember".equals(value)) {
							// The arguments are swapped on purpose: the coordinate acts as the
							// scope. A null (wildcard) coordinate or a collection containing
							// "AllMember" is therefore accepted and rewritten to "AllMember".
							if (!LocationUtil.doesCoordinateBelongToScope(value, "AllMember")) {
								throw new QuartetRuntimeException(
										"Only a null or AllMember coordinate is allowed for the ALL level of hierarchy "
												+ mapping.getHierarchy(h + 1).getName() + ": "
												+ location);
							}
							if (arrayLocation == null)
								arrayLocation = location.arrayCopy();
							arrayLocation[h][l] = "AllMember";
						}
						break;
					}
					case STANDARD: {
						Object coord = location.getCoordinate(h, l);
						if (coord instanceof Collection) {
							Collection<?> collectionCoord = (Collection<?>) coord;
							// An empty collection and a collection of two or more values are kept
							// as they are; only a single element is unwrapped.
							if (!collectionCoord.isEmpty()) {
								Iterator<?> it = collectionCoord.iterator();
								Object firstVal = it.next();
								if (!it.hasNext()) {
									// 1-element collection, replaced by its element
									if (arrayLocation == null)
										arrayLocation = location.arrayCopy();
									arrayLocation[h][l] = firstVal;
								}
							}
						}
						break;
					}
					case FACTLESS_ON_ISOLATED_STORE: // interpret this as a "pseudo-level"
					case NO_CLASSIFICATION: { // interpret this as a "pseudo-level"
						if (cleanseAnalysisLevels) {

							if (arrayLocation == null)
								arrayLocation = location.arrayCopy();
							// The path is cut just before the first analysis level, and setting l
							// to depth ends the loop for this hierarchy. Example: levels ALL,
							// STANDARD, NO_CLASSIFICATION with the path [AllMember, X, Y] give
							// [AllMember, X].
							arrayLocation[h] = Arrays.copyOf(arrayLocation[h], l);
							l = depth; // abort remaining levels
						}
						break;
					}
					default:
						throw new QuartetRuntimeException("Unknown level type for "
								+ levels.get(l));
					}
				}
			}

			if (arrayLocation != null) {
				// At least one modification on location
				// coordinates
				return new Location(arrayLocation);
			}
		}

		return location;
	}

	/**
	 * Check if a value belongs to a given scope.
	 * 
	 * @param scope
	 *            Coordinate of a location defining a scope constraint: can be a {@code null} value
	 *            ({@code *} wildcard), a coordinate ("single" value or a {@link Collection} of
	 *            values).
	 * @param value
	 *            Coordinate of another location to check against the scope constraint. If
	 *            {@code scope} is a collection, the value can be a {@link Collection} of values
	 *            too, each one belonging to the {@code scope} collection.
	 * @return {@code True} if the value belongs to the scope (constraint) on the corresponding
	 *         member.
	 */
	public static boolean doesCoordinateBelongToScope(Object scope, Object value) {

		if (scope == null) {
			// "Wildcard", any value belongs to it
			return true;
		} else if (scope instanceof Collection<?>) {
			// Reject null values on range coordinates
			if (value == null) {
				return false;
			}
			Collection<?> scopeDiscriminators = (Collection<?>) scope;
			if (value instanceof Collection<?>) {
				Collection<?> valueDiscriminators = (Collection<?>) value;
				// The identity test is a short cut. An empty value collection belongs to any
				// collection scope, since containsAll of nothing is true.
				return scopeDiscriminators == valueDiscriminators
						|| scopeDiscriminators.containsAll(valueDiscriminators);
			}
			return scopeDiscriminators.contains(value);
		} else {
			// A single-valued scope matches by equality only, so a collection value passes only if
			// it is equal to the scope itself.
			return scope == value || scope.equals(value);
		}
	}

	// --- Wildcard

	/**
	 * Extract the list of {@link ILevelInfo} that correspond to the range/wildcard elements of the
	 * location. null if the location is not a range location.
	 * 
	 * @param location
	 * @param hierarchies
	 * @param wildcardLevelsListSupplier
	 *            provides the list in which {@link ILevelInfo} elements are inserted, if they are
	 *            related to a wildcard location coordinate
	 * @return the wildcard levels, or null if there are none
	 */
	public static List<ILevelInfo> computeWildcardLevels(ILocation location,
			List<? extends IHierarchy> hierarchies,
			Supplier<List<ILevelInfo>> wildcardLevelsListSupplier) {
		if (!location.isRange()) {
			return null;
		}

		List<ILevelInfo> wildcardLevels = null;

		for (int hierIdx = 0; hierIdx < location.getHierarchyCount(); hierIdx++) {

			for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(hierIdx); lvlIdx++) {
				Object coord = location.getCoordinate(hierIdx, lvlIdx);
				if (coord == null || coord instanceof Collection) {
					if (wildcardLevels == null) {
						// The list is requested from the supplier only when the first wildcard is
						// found.
						wildcardLevels = wildcardLevelsListSupplier.get();
					}
					// The hierarchies list has one more entry than the location, so location index
					// hierIdx maps to hierarchies.get(hierIdx + 1).
					wildcardLevels.add(((ILevel) hierarchies.get(hierIdx + 1).getLevels().get(lvlIdx))
							.getLevelInfo());
				}
			}
		}

		return wildcardLevels;
	}

	public static int[][] computeWildCards(ILocation location) {
		final List<int[]> wildcards = new ArrayList<int[]>();
		for (int hierIdx = 0; hierIdx < location.getHierarchyCount(); hierIdx++) {
			final int size = location.getLevelDepth(hierIdx);
			for (int lvlIdx = 0; lvlIdx < size; lvlIdx++) {
				final Object coord = location.getCoordinate(hierIdx, lvlIdx);
				if (coord == null || coord instanceof Collection<?>) {
					wildcards.add(new int[] { hierIdx, lvlIdx });
				}
			}
		}
		return wildcards.toArray(new int[wildcards.size()][]);
	}

	/**
	 * Computes the coordinates of a {@link ILocation} that corresponds to a wildcard value
	 * according to the given {@link IHierarchicalMapping}.
	 * 
	 * @param location
	 *            The {@link ILocation} to check.
	 * @param mapping
	 *            The {@link IHierarchicalMapping} used to map hierarchical coordinates to
	 *            sequential coordinates.
	 * @return The sequential coordinates that are wildcard.
	 */
	public static int[] computeWildCardsForMapping(final ILocation location,
			final IHierarchicalMapping mapping) {
		final int length = mapping.getCoordinateCount();

		int wildCardCount = 0;
		final int[] wc = new int[length];
		for (int i = 0; i < length; i++) {

			final int d = mapping.getHierarchyIndex(i) - 1;
			final int l = mapping.getLevelIndex(i);

			// Levels past the location's path are not expressed, so they are not reported as
			// wildcards.
			if (location.getLevelDepth(d) > l) {
				final Object coordinate = location.getCoordinate(d, l);
				// Check if coordinate contains a wildcard
				if (coordinate == null || coordinate instanceof Collection) {
					wc[wildCardCount++] = i;
				}
			}
		}
		// The result follows increasing mapping coordinate order. Example: wildcards at
		// coordinates 1 and 4 out of 6 give [1, 4].
		return Arrays.copyOf(wc, wildCardCount);
	}

	/**
	 * Computes the coordinates of a {@link ILocationPattern} that corresponds to a wildcard value
	 * according to the given {@link IHierarchicalMapping}.
	 * 
	 * @param pattern
	 *            The {@link ILocationPattern} to check.
	 * @param mapping
	 *            The {@link IHierarchicalMapping} used to map hierarchical coordinates to
	 *            sequential coordinates.
	 * @return The sequential coordinates that are wildcard.
	 */
	public static int[] computeWildCardsForMapping(final ILocationPattern pattern,
			final IHierarchicalMapping mapping) {
		int numWc = pattern.getPatternCount();
		final int[] wildcards = new int[numWc];
		for (int i = 0; i < numWc; i++) {
			// Retrieve hierarchy & level index in pattern
			final int patternHier = pattern.getHierarchy(i);
			final int patternLvl = pattern.getLevel(i);
			// Find matching coordinate in mapping
			wildcards[i] = mapping.getCoordinate(patternHier + 1, patternLvl);
		}
		// Sorting puts the result in mapping coordinate order rather than pattern order, matching
		// the location overload.
		Arrays.sort(wildcards);
		return wildcards;
	}

	/**
	 * @param excludedHierarchyInfo
	 * @param location
	 *            range location to check
	 * @return list of the wildcards present in the range location outside the excluded hierarchy
	 */
	public static int[][] computeWildcardsOutsideHierarchy(IHierarchyInfo excludedHierarchyInfo,
			ILocation location) {
		return computeWildcardsOutsideHierarchy(excludedHierarchyInfo.getOrdinal() - 1, location);
	}

	/**
	 * @param excludedHierarchyIdx
	 * @param location
	 *            range location to check
	 * @return list of the wildcards present in the range location outside the excluded hierarchy
	 */
	public static int[][] computeWildcardsOutsideHierarchy(int excludedHierarchyIdx,
			ILocation location) {
		final List<int[]> wildcards = new ArrayList<int[]>();

		for (int hierIdx = 0; hierIdx < location.getHierarchyCount(); hierIdx++) {
			if (hierIdx != excludedHierarchyIdx) {
				for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(hierIdx); lvlIdx++) {
					Object coord = location.getCoordinate(hierIdx, lvlIdx);
					if (coord == null || coord instanceof Collection) {
						wildcards.add(new int[] { hierIdx, lvlIdx });
					}
				}
			}
		}

		return wildcards.toArray(new int[wildcards.size()][]);
	}

	/**
	 * @param targetedHierarchyInfo
	 * @param location
	 * @return list of the wildcards present in the range location within the targeted hierarchy
	 */
	public static int[][] computeWildcardsOnHier(IHierarchyInfo targetedHierarchyInfo,
			ILocation location) {
		return computeWildcardsOnHier(targetedHierarchyInfo.getOrdinal() - 1, location);
	}

	/**
	 * @param targetedHierarchyIdx
	 * @param location
	 * @return list of the wildcards present in the range location within the targeted hierarchy
	 */
	public static int[][] computeWildcardsOnHier(int targetedHierarchyIdx, ILocation location) {
		final List<int[]> wildcards = new ArrayList<int[]>();

		for (int hierarchyIdx = 0; hierarchyIdx < location.getHierarchyCount(); hierarchyIdx++) {

			if (hierarchyIdx == targetedHierarchyIdx) {

				for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(hierarchyIdx); lvlIdx++) {
					Object coord = location.getCoordinate(hierarchyIdx, lvlIdx);
					if (coord == null || coord instanceof Collection) {
						wildcards.add(new int[] { hierarchyIdx, lvlIdx });
					}
				}

			}

		}

		return wildcards.toArray(new int[wildcards.size()][]);
	}

	/**
	 * @param targetedHierarchyIdx
	 * @param location
	 * @return the level index of the first wildcard in the targeted hierarchy, or -1 if there is
	 *         none
	 */
	public static int computeUniqueWildCardsOnHier(int targetedHierarchyIdx, ILocation location) {
		for (int hierarchyIdx = 0; hierarchyIdx < location.getHierarchyCount(); hierarchyIdx++) {

			if (hierarchyIdx == targetedHierarchyIdx) {

				for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(hierarchyIdx); lvlIdx++) {
					Object coord = location.getCoordinate(hierarchyIdx, lvlIdx);
					if (coord == null || coord instanceof Collection) {
						return lvlIdx;
					}
				}
			}

		}
		return -1;
	}

	/**
	 * Extracts a key from a location, given a path through a set of levels. The generated key will
	 * be in the form of an array of coordinates, each at the position of a target level in the
	 * path.
	 *
	 * @param location
	 *            the location
	 * @param targetLevelsInfo
	 *            the target levels path
	 * @return the key as described above
	 */
	public static Object[] extractValues(ILocation location, ILevelInfo[] targetLevelsInfo) {

		int[][] targetLevels = new int[targetLevelsInfo.length][2];

		for (int i = 0; i < targetLevelsInfo.length; i++) {
			// The hierarchy index is the ordinal minus one, while the level ordinal is used
			// directly as the level index.
			targetLevels[i][0] = targetLevelsInfo[i].getHierarchyInfo().getOrdinal() - 1;
			targetLevels[i][1] = targetLevelsInfo[i].getOrdinal();
		}

		return extractValues(location, targetLevels);
	}

	/**
	 * Extracts a key from a location, given a path through a set of levels. The generated key will
	 * be in the form of an array of coordinates, each at the position of a target level in the
	 * path.
	 *
	 * @param location
	 *            the location
	 * @param targetLevels
	 *            the target levels path
	 * @return the key as described above
	 */
	public static Object[] extractValues(ILocation location, int[][] targetLevels) {

		Object[] key = new Object[targetLevels.length];

		for (int i = 0; i < targetLevels.length; i++) {

			key[i] = location.getCoordinate(targetLevels[i][0], targetLevels[i][1]);

		}

		return key;

	}

	/**
	 * @param scope
	 *            scope we extract value from, must have the same wildcards as given location even if
	 *            ranges are decomposed
	 * @param location
	 *            location
	 * @param mapUnknownCoordinates
	 *            make unknown coordinates become known by mapping them to the dictionary
	 * @return the dictionary ids corresponding to scope position in given location. This method
	 *         returns null if scope does not contain the location.
	 */
	public static int[] extractDictionarizedValues(IScopeLocation scope, ILocation location,
			boolean mapUnknownCoordinates) {
		IPointLocationPattern scopePattern = scope.getPointLocationPattern();
		if (scopePattern != null) {
			return extractDictionarizedValues(scopePattern, location,
					scope.getHierarchicalMapping(), scope.getWildcards(), mapUnknownCoordinates);
		}
		// else the expected location must be strictly equal to the scope one
		final ILocation cleanScope = scope.getCleansedLocation();
		// Without a point pattern the scope has no wildcard position. An exact match yields an
		// empty array (matched, nothing to extract), while null still means no match.
		if (cleanScope == location || cleanScope.equals(location)) {
			return new int[0];
		} else {
			return null;
		}
	}

	/**
	 * @param pattern
	 *            pattern we extract value from, must have the same wildcards as given location even
	 *            if ranges are decomposed
	 * @param location
	 *            location
	 * @param mapping
	 *            hierarchical mapping
	 * @param patternWildCards
	 *            list of wildcards for the hierarchical mapping
	 * @param mapUnknownCoordinates
	 *            make unknown coordinates become known by mapping them to the dictionary
	 * @return the dictionary ids corresponding to scope position in given location. This method
	 *         returns null if scope does not contain the location, or if a coordinate is unknown
	 *         and must not be mapped.
	 */
	public static int[] extractDictionarizedValues(IPointLocationPattern pattern,
			ILocation location, IHierarchicalMapping mapping, int[] patternWildCards,
			boolean mapUnknownCoordinates) {
		if (location instanceof ISubPointLocation) {
			// The location built by this pattern already holds its expressed values
			ISubPointLocation subLoc = (ISubPointLocation) location;
			IPointLocationBuilder locBuilder = subLoc.getLocationBuilder();
			// A location built by this very pattern already carries its dictionary positions, so
			// the lookups below are skipped.
			if (pattern == locBuilder || pattern.equals(locBuilder)) {
				return subLoc.getExpressedValues();
			}
		}
		if (pattern.contains(location)) {
			int[] expressedValues = new int[patternWildCards.length];
			if (location instanceof IPointLocationReader) {
				// The location gives direct access to its dictionarized coordinates
				final IPointLocationReader pointLoc = (IPointLocationReader) location;
				final int numWc = patternWildCards.length;
				for (int i = 0; i < numWc; i++) {
					expressedValues[i] = pointLoc.getDictionarizedCoordinate(patternWildCards[i]);
				}
			} else {
				final int numWc = patternWildCards.length;
				for (int i = 0; i < numWc; i++) {
					int mappingCoord = patternWildCards[i];
					// Look up the coordinate in the dictionary of its mapping position
					final Object coord = location.getCoordinate(
							mapping.getHierarchyIndex(mappingCoord) - 1,
							mapping.getLevelIndex(mappingCoord));

					@SuppressWarnings("unchecked")
					IDictionary<Object> dic = (IDictionary<Object>) mapping.getDictionaries()[mappingCoord];
					expressedValues[i] = dic.getPosition(coord);
					// A negative position means the coordinate is not in the dictionary. With
					// mapUnknownCoordinates it is added, which writes into the mapping's
					// dictionary; otherwise the whole result is null.
					if (expressedValues[i] < 0) {
						if (mapUnknownCoordinates) {
							// map it if it is unknown
							expressedValues[i] = ((IWritableDictionary<Object>) dic).map(coord);
						} else {
							return null;
						}
					}
				}
			}
			return expressedValues;
		}
		return null;
	}

	/**
	 * Converts an array of values to a location: the values are written in the positions (hierarchy
	 * index, level index) determined by the target levels, in the array.
	 *
	 * @param template
	 *            an existing location, the resulting location will be a copy of this one with the
	 *            target positions changed according to the given values
	 * @param targetLevelsInfo
	 * @param values
	 * @return the new location
	 */
	public static ILocation valuesToLocation(ILocation template, ILevelInfo[] targetLevelsInfo,
			Object[] values) {

		int[][] targetLevels = new int[targetLevelsInfo.length][2];

		for (int i = 0; i < targetLevelsInfo.length; i++) {
			targetLevels[i][0] = targetLevelsInfo[i].getHierarchyInfo().getOrdinal() - 1;
			targetLevels[i][1] = targetLevelsInfo[i].getOrdinal();
		}

		return valuesToLocation(template, targetLevels, values);
	}

	/**
	 * Converts an array of values to a location: the values are written in the positions (hierarchy
	 * index, level index) determined by the target levels, in the array.
	 *
	 * @param template
	 *            an existing location, the resulting location will be a copy of this one with the
	 *            target positions changed according to the given values
	 * @param targetLevels
	 * @param values
	 * @return the new location
	 */
	public static ILocation valuesToLocation(ILocation template, int[][] targetLevels,
			Object[] values) {

		Object[][] result = template.arrayCopy();

		for (int i = 0; i < targetLevels.length; i++) {
			// targetLevels[i] holds {hierarchy index, level index} for values[i], so both arrays
			// must have the same length. Each target level must lie within the template's path.
			result[targetLevels[i][0]][targetLevels[i][1]] = values[i];
		}

		return new Location(result);
	}

	/**
	 * Explores down to the children location on hierarchy on which hierarchyInfo stands in the
	 * hierarchyLevelDepth.
	 * 
	 * @param template
	 *            starting location for the descending exploration
	 * @param hierarchyInfo
	 * @param hierarchyLevelDepth
	 *            a depth strictly greater than the depth of template on the hierarchy.
	 * @return the child location on the hierarchy, or null if the depth is not greater
	 * @throws NullPointerException
	 *             if hierarchyInfo is null
	 */
	public static ILocation childLocation(ILocation template, IHierarchyInfo hierarchyInfo,
			int hierarchyLevelDepth) {
		return childLocation(template, hierarchyInfo.getOrdinal() - 1, hierarchyLevelDepth);
	}

	/**
	 * Explores down to the children location on the hierarchy at hierarchyIdx in the
	 * hierarchyLevelDepth.
	 * 
	 * @param template
	 *            starting location for the descending exploration
	 * @param hierarchyIdx
	 * @param hierarchyLevelDepth
	 *            a depth strictly greater than the depth of template on the hierarchy.
	 * @return the child location on the hierarchy, or null if the depth is not greater
	 */
	public static ILocation childLocation(ILocation template, int hierarchyIdx,
			int hierarchyLevelDepth) {

		int locationHierLevelDepth = template.getLevelDepth(hierarchyIdx);

		// Levels added below the template's path stay null, which makes them wildcards. Example:
		// depth 1 with target 3 gives [a, null, null].
		if (locationHierLevelDepth >= 0 && locationHierLevelDepth < hierarchyLevelDepth) {
			Object[] coordinatesOnChildHierarchy = new Object[hierarchyLevelDepth];
			for (int j = 0; j < locationHierLevelDepth; j++) {
				coordinatesOnChildHierarchy[j] = template.getCoordinate(hierarchyIdx, j);
			}
			return new ModifiedLocation(template, hierarchyIdx, coordinatesOnChildHierarchy);
		}

		return null;
	}

	/**
	 * @param childLocation
	 * @param hierarchyInfo
	 * @return the parent location on hierarchy, or null if none are found
	 */
	public static ILocation parentLocation(ILocation childLocation, IHierarchyInfo hierarchyInfo) {
		return parentLocation(childLocation, hierarchyInfo.getOrdinal() - 1);
	}

	/**
	 * @param childLocation
	 * @param hierarchyIdx
	 * @return the parent location on hierarchy, or null if none are found
	 */
	public static ILocation parentLocation(ILocation childLocation, int hierarchyIdx) {
		Object[] parentCoordsOnHierarchy = parentCoordinatesOnHierarchy(childLocation, hierarchyIdx);

		if (parentCoordsOnHierarchy == null)
			return null;

		return new ModifiedLocation(childLocation, hierarchyIdx, parentCoordsOnHierarchy);
	}

	/**
	 * Computes the coordinates of the parent location on the given hierarchy.
	 *
	 * @param childLocation
	 *            location for which we want to compute parent location
	 * @param hierarchyIdx
	 *            index of the hierarchy in the location
	 * @return the parent coordinates on the given hierarchy or null if no parent exist on this
	 *         hierarchy (empty path or root coordinate is set)
	 */
	public static Object[] parentCoordinatesOnHierarchy(ILocation childLocation, final int hierarchyIdx) {
		final int hierarchyCount = childLocation.getHierarchyCount();
		final int levelDepth = childLocation.getLevelDepth(hierarchyIdx);

		// A path needs at least two coordinates to have a parent, so a one-coordinate path returns
		// null.
		if (hierarchyIdx >= 0 && hierarchyIdx < hierarchyCount && levelDepth > 1) {
			Object[] parentCoordsOnHierarchy = new Object[levelDepth - 1];
			for (int l = 0; l < levelDepth - 1; l++) {
				parentCoordsOnHierarchy[l] = childLocation.getCoordinate(hierarchyIdx, l);
			}
			return parentCoordsOnHierarchy;
		}

		return null;
	}

	/**
	 * @param childLocation
	 *            The child location for which we want to compute the parent.
	 * @param parentHierarchiesIdx
	 *            Indexes of the hierarchies modified to obtain the parent location.
	 * @return the parent location, or null if it cannot be computed on one of the hierarchies
	 */
	public static ILocation parentLocation(ILocation childLocation, int[] parentHierarchiesIdx) {
		int parentHierarchiesCount = parentHierarchiesIdx.length;
		Object[][] parentCoordinates = new Object[parentHierarchiesCount][];
		for (int i = 0; i < parentHierarchiesCount; i++) {
			parentCoordinates[i] = LocationUtil.parentCoordinatesOnHierarchy(childLocation,
					parentHierarchiesIdx[i]);
			// The result is all or nothing: one hierarchy without a parent makes the whole result
			// null.
			if (parentCoordinates[i] == null) {
				// Cannot compute parent location on this hierarchy: just return null.
				return null;
			}
		}

		return new ModifiedLocation(childLocation, parentHierarchiesIdx, parentCoordinates);
	}

	/**
	 * @param scope
	 *            Scope defining a location pattern (constraints)
	 * @param locationToTest
	 *            Other location to compare with the scope constraints
	 * @return True if {@code locationToTest} is a valid location in the given {@code scope} with
	 *         its ranges, false otherwise.
	 */
	public static boolean belongsToScope(ILocation scope, ILocation locationToTest) {
		// Null arguments raise an exception rather than returning false.
		if (scope == null)
			throw new UnsupportedOperationException("The parent location cannot be null");
		if (locationToTest == null)
			throw new UnsupportedOperationException("The location to test cannot be null");
		final int hierarchyCount = scope.getHierarchyCount();
		if (hierarchyCount != locationToTest.getHierarchyCount()) {
			return false;
		}
		// preliminary check
		for (int d = 0; d < hierarchyCount; d++) {
			if (scope.getLevelDepth(d) != locationToTest.getLevelDepth(d)) {
				return false;
			}
		}
		// Go through path and position per position
		for (int d = 0; d < hierarchyCount; d++) {
			final int levelDepth = scope.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				Object scopeCoordinate = scope.getCoordinate(d, l);
				Object coordinateToTest = locationToTest.getCoordinate(d, l);
				// Depths already match exactly, so a shallower or deeper path never belongs. Each
				// coordinate must fall within the scope coordinate at the same place.
				if (!LocationUtil.doesCoordinateBelongToScope(scopeCoordinate, coordinateToTest)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Converts a human readable location into a real location containing only members.<br>
	 * returns null if a component of the given location does not exists.<br>
	 * Use this method if you want the hierarchy wildcard <code>*</code> to be supported.
	 * 
	 * @param hierarchies
	 *            list of hierarchies used in the query
	 * @param stringLocation
	 *            location to convert
	 * @return the discriminator location of the member, or null if not found
	 * @see ILocation#WILDCARD
	 */
	public static ILocation convertLocation(List<? extends IHierarchy> hierarchies,
			ILocation stringLocation) {
		return convertLocation(hierarchies, stringLocation, null);
	}

	/**
	 * Converts a list of human readable locations into a list of real locations containing only
	 * members.<br>
	 * 
	 * Locations for which at least one component does not exist in the cube are put in a list of
	 * unresolved locations.
	 * 
	 * @param hierarchies
	 *            list of hierarchies used in the query
	 * @param stringLocations
	 *            a list of locations to convert
	 * @return list of the converted locations and list of unresolved locations
	 * @see IUnresolvedPath
	 */
	public static ConvertLocationsResult convertLocations(List<? extends IHierarchy> hierarchies,
			Collection<ILocation> stringLocations) {
		final ConvertLocationsResult result = new ConvertLocationsResult();
		for (ILocation stringLocation : stringLocations) {
			convertLocation(hierarchies, stringLocation, result);
		}
		return result;
	}

	/**
	 * Converts a human readable location into a real location containing only member
	 * discriminators.
	 * <p>
	 * Returns null if a path of the location cannot be resolved. If accumulateResults is not null,
	 * the unresolved paths are added to it, as well as the converted location.
	 * </p>
	 * This method supports the following features:<br>
	 * - Translates <code>*</code> to null<br>
	 * - Non-String coordinates are used as discriminators<br>
	 * - Strings like <code>"[A, B]"</code> are converted to the list <code>[A,B]</code><br>
	 * 
	 * @param hierarchies
	 *            list of the hierarchies for which we want a location
	 * @param stringLocation
	 *            the human readable location to convert
	 * @param accumulateResults
	 *            if not null, collects the converted location and the unresolved paths
	 */
	private static ILocation convertLocation(List<? extends IHierarchy> hierarchies,
			ILocation stringLocation, ConvertLocationsResult accumulateResults) {
		int hierarchyCount = stringLocation.getHierarchyCount();
		Object[][] arrayLocation = new Object[hierarchyCount][];

		boolean hasUnresolvedPath = false;

		for (int hierarchyIndex = 0; hierarchyIndex < hierarchyCount; hierarchyIndex++) {

			// Extract path composed of String discriminators or other objects
			final int levelDepth = stringLocation.getLevelDepth(hierarchyIndex);
			// The path starts as a String[] so the by-name retrieveMembers(String[]) overload can
			// be used. A String[] cannot store other types, so it is swapped for an Object[] at
			// the first non-String discriminator. Null wildcards stay in the String path and do
			// not trigger the swap.
			Object[] path = new String[levelDepth];
			boolean isStringPath = true;
			int firstNonStringLevel = -1;

			for (int currentLevel = 0; currentLevel < levelDepth; currentLevel++) {
				Object currentDiscriminator = convertDiscriminator(stringLocation, hierarchyIndex,
						currentLevel);
				if (isStringPath && currentDiscriminator != null
						&& !(currentDiscriminator instanceof String)) {
					isStringPath = false;
					firstNonStringLevel = currentLevel;
					// Switch to an object path at the first non-String discriminator
					Object[] objectPath = new Object[levelDepth];
					System.arraycopy(path, 0, objectPath, 0, currentLevel);
					path = objectPath;
				}
				path[currentLevel] = currentDiscriminator;
			}

			// Resolve the path on the hierarchy
			List<? extends IAxisMember> axisMembers;
			final IAxisHierarchy hierarchy = (IAxisHierarchy) hierarchies.get(hierarchyIndex + 1);

			if (isStringPath) {
				axisMembers = hierarchy.retrieveMembers((String[]) (String[]) path);
			} else {
				List<? extends IAxisMember> parentMembers;
				// If the very first discriminator is not a String, there is no string prefix to
				// resolve, and matching starts at level 0 from an empty parent list. Otherwise the
				// leading String levels are resolved by name and the rest is matched recursively
				// below those members.
				if (firstNonStringLevel == 0) {
					parentMembers = Collections.emptyList();
				} else {
					String[] parentPath = new String[firstNonStringLevel];
					System.arraycopy(path, 0, parentPath, 0, firstNonStringLevel);
					parentMembers = hierarchy.retrieveMembers(parentPath);
				}
				axisMembers = retrieveMembers(hierarchy, path, firstNonStringLevel, parentMembers);
			}
			if (axisMembers.isEmpty()) {
				// location is not fully known
				if (accumulateResults == null) {
					// there is no collector, stop process
					return null;
				} else {
					// there is a collector, add the unknown path to the collector
					hasUnresolvedPath = true;
					registerUnresolvedPath(accumulateResults, stringLocation, hierarchy, path);
				}
			}
			// Once a hierarchy is unresolved, later hierarchies are no longer converted. The loop
			// still goes on, so every unresolved path of the location is registered in the
			// collector.
			if (!hasUnresolvedPath) {
				// path is known, convert it to discriminators
				arrayLocation[hierarchyIndex] = convertToLocationArray(axisMembers, path);
			}
		}

		if (hasUnresolvedPath) {
			// some parts of the location is not known, return null
			return null;
		}
		final Location location = new Location(arrayLocation);
		if (accumulateResults != null) {
			accumulateResults.addConvertedLocation(location);
		}

		// location is fully known, return the converted location
		return location;
	}

	private static Object convertDiscriminator(ILocation stringLocation, int hierarchyIndex,
			int levelIndex) {
		Object discriminatorEventuallyAsString = stringLocation.getCoordinate(hierarchyIndex,
				levelIndex);
		if (discriminatorEventuallyAsString == null) {
			return null;
		} else if (!(discriminatorEventuallyAsString instanceof String)) {
			return discriminatorEventuallyAsString;
		}
		String strValue = (String) discriminatorEventuallyAsString;
		// The wildcard check comes first, so "*" never reaches the bracket parsing.
		if (strValue.equals(ILocation.WILDCARD)) {
			// location contains a wildcard
			return null;
		} else if (!strValue.isEmpty() && strValue.charAt(0) == '['
				&& strValue.charAt(strValue.length() - 1) == ']') {
			// Only the exact separator ", " splits. "[A,B]" gives the single element "A,B", and
			// "[]" gives a list holding one empty string.
			strValue = strValue.substring(1, strValue.length() - 1); // Remove the characters '[' and
																		// ']'
			final String[] disc = strValue.split(", ");
			return Arrays.asList(disc);
		}
		return strValue;
	}

	/**
	 * Continue recursively to retrieve the members during path conversion.
	 * 
	 * @param hierarchy
	 * @param path
	 * @param startIndex
	 * @param parentMembers
	 *            if empty, return empty List if startIndex != 0
	 * @return the members matching the path
	 */
	private static List<IAxisMember> retrieveMembers(final IAxisHierarchy hierarchy,
			final Object[] path, final int startIndex,
			final List<? extends IAxisMember> parentMembers) {
		// An empty candidate set below level 0 cannot be extended. Level 0 instead starts from the
		// hierarchy's first-level members.
		if (parentMembers.isEmpty() && startIndex != 0) {
			return Collections.emptyList();
		}
		final List<IAxisMember> currentMembers = new ArrayList<IAxisMember>();
		final Object discriminator = path[startIndex];

		if (startIndex == 0) {
			assert (parentMembers.isEmpty());
			fillListWithFirstLevelMembers(currentMembers, hierarchy, discriminator);
		} else {
			for (IAxisMember iAxisMember : parentMembers) {
				addChildren(currentMembers, hierarchy, iAxisMember, discriminator);
			}
		}

		// There is one recursion step per level. Each step keeps every child, under any current
		// candidate, that matches that level's discriminator.
		if (path.length == (startIndex + 1)) {
			return currentMembers;
		} else {
			return retrieveMembers(hierarchy, path, startIndex + 1, currentMembers);
		}
	}

	/**
	 * Add the first level members matching the discriminator (or each discriminator of a
	 * collection) to the list.
	 * 
	 * @param listToFill
	 *            the list to be filled with extracted members
	 * @param hierarchy
	 *            the hierarchy
	 * @param discriminator
	 */
	private static void fillListWithFirstLevelMembers(final List<IAxisMember> listToFill,
			final IAxisHierarchy hierarchy, final Object discriminator) {
		if (discriminator instanceof Collection<?>) {
			for (Object disc : ((Collection<?>) discriminator)) {
				Collection<? extends IAxisMember> firstLevelMembers = retrieveFirstLevelMembers(
						hierarchy, disc);
				listToFill.addAll(firstLevelMembers);
			}
		} else {
			Collection<? extends IAxisMember> firstLevelMembers = retrieveFirstLevelMembers(
					hierarchy, discriminator);
			listToFill.addAll(firstLevelMembers);
		}
	}

	/**
	 * @param hierarchy
	 *            The hierarchy
	 * @param disc
	 *            The coordinate at first level to resolve
	 * @return The resolved members or an empty collection
	 */
	private static Collection<? extends IAxisMember> retrieveFirstLevelMembers(
			final IAxisHierarchy hierarchy, Object disc) {
		Collection<? extends IAxisMember> firstLevelMembers;
		if (disc instanceof String) {
			firstLevelMembers = hierarchy.retrieveMembers(new String[] { (String) disc });
		} else {
			firstLevelMembers = hierarchy.retrieveMembers(new Object[] { disc });
		}
		return firstLevelMembers;
	}

	private static void addChildren(final List<IAxisMember> listToFill,
			final IAxisHierarchy hierarchy, final IAxisMember parentMember,
			final Object discriminator) {
		if (discriminator == null) {
			// This is a wildcard, just add all children
			listToFill.addAll(hierarchy.getChildren(parentMember));
		} else if (discriminator instanceof Collection<?>) {
			// Multiple values: add each child matching one of the discriminators, by
			// discriminator or by name
			List<? extends IAxisMember> children = hierarchy.getChildren(parentMember);
			// Each discriminator is removed once matched, so later children are not tested against
			// it. The scan stops once all are found.
			final LinkedList<?> notFoundDiscriminators = new LinkedList<Object>(
					(Collection<?>) discriminator);
			for (IAxisMember child : children) {
				Iterator<?> discIter = notFoundDiscriminators.iterator();
				while (discIter.hasNext()) {
					Object disc = discIter.next();
					if (child.getDiscriminator().equals(disc) || child.getName().equals(disc)) {
						listToFill.add(child);
						discIter.remove();
					}

					if (notFoundDiscriminators.isEmpty()) {
						// Nothing left to search
						break;
					}
				}
			}
		} else if (discriminator instanceof String) {
			// Strings go through retrieveChild and other objects through getChild. A missing child
			// adds nothing.
			IAxisMember child = hierarchy.retrieveChild(parentMember, (String) discriminator);
			if (child != null) {
				listToFill.add(child);
			}
		} else {
			// anything which is not a Collection or a String is used as a discriminator
			IAxisMember child = hierarchy.getChild(parentMember, discriminator);
			if (child != null) {
				listToFill.add(child);
			}
		}
	}

	private static void registerUnresolvedPath(ConvertLocationsResult accumulateResults,
			ILocation stringLocation, final IAxisHierarchy hierarchy, Object[] path) {
		String[] strPath = new String[path.length];
		for (int j = 0; j < path.length; j++) {
			// String.valueOf turns a null wildcard into "null" and a collection into its toString
			// form.
			strPath[j] = String.valueOf(path[j]);
		}
		accumulateResults.addUnresolvedPath(stringLocation, hierarchy.getOrdinal(), strPath);
	}

	/**
	 * Convert a list of {@link IAxisMember} to a path of discriminators.<br>
	 * The discriminator at position <code>i</code> is null for a wildcard in the initial path, the
	 * set of discriminators of all members for a collection, or else the discriminator of the
	 * first member.
	 * 
	 * @param axisMembers
	 *            the members on which the original location is resolved
	 * @param initialPath
	 *            the original path in location
	 * @return the path containing discriminators of the members
	 */
	private static Object[] convertToLocationArray(final List<? extends IAxisMember> axisMembers,
			Object[] initialPath) {

		// Extract the path from the first member
		final IAxisMember axisMember = axisMembers.get(0);
		// Non-range coordinates come from the first member's path, and the result takes that
		// path's length.
		final Object[] memberPath = axisMember.getObjectPath();
		List<Object[]> allPaths = null; // only initialized if needed (required only if a collection
										// is identified in the initial path)
		final Object[] result = new Object[memberPath.length];

		for (int j = 0; j < memberPath.length; j++) {

			if (initialPath[j] == null) {
				result[j] = null;
			} else if (initialPath[j] instanceof Collection<?>) {
				// ranges hold the discriminators of all members
				Set<Object> discriminators = new HashSet<Object>(axisMembers.size());
				// Member paths are read once, at the first collection position, and reused for
				// later ones.
				if (allPaths == null) {
					allPaths = new ArrayList<Object[]>(axisMembers.size());
					for (IAxisMember aMember : axisMembers) {
						final Object[] aMemberPath = aMember.getObjectPath();
						allPaths.add(aMemberPath);
						discriminators.add(aMemberPath[j]);
					}
				} else {
					for (Object[] aMemberPath : allPaths) {
						discriminators.add(aMemberPath[j]);
					}
				}
				result[j] = discriminators;
			} else {
				result[j] = memberPath[j];
			}

		}
		return result;
	}

	/**
	 * Replaces the single null coordinate of each hierarchy path by the discriminator of the
	 * first member retrieved at level 0 of the hierarchy, except for the measure hierarchy and the
	 * given hierarchies.
	 * 
	 * @param hierarchies
	 *            list of hierarchies used in the query
	 * @param stringLocation
	 *            containing the member discriminators path.
	 * @param nonDefaultMembersOrdinals
	 *            ordinals of the hierarchies left untouched
	 * @return the resolved location, or null if the location is null or if no member is found
	 */
	public static ILocation fillDefaultMembers(List<? extends IHierarchy> hierarchies,
			ILocation stringLocation, Set<Integer> nonDefaultMembersOrdinals) {

		if (stringLocation == null) {
			return null;
		}

		final Object[][] arrayLocation = stringLocation.arrayCopy();

		for (final IHierarchy hierarchy : hierarchies) {

			// Skip the measure hierarchy and the excluded hierarchies
			if ((hierarchy.getOrdinal() != 0) && !nonDefaultMembersOrdinals.contains(hierarchy.getOrdinal())) {
				// The location index is the ordinal minus one, and ordinal 0 (measure hierarchy)
				// was skipped above.
				final Object[] levelCoordinates = arrayLocation[hierarchy.getOrdinal() - 1];

				// Only a path of exactly one null coordinate is filled. Longer paths, and
				// wildcards deeper down, are left as they are.
				if (levelCoordinates.length == 1) {
					final Object coordinate = levelCoordinates[0];
					if (coordinate == null) {
						final List<? extends IAxisMember> members = (List<? extends IAxisMember>) hierarchy.retrieveMembers(0);
						if (members.isEmpty()) {
							// If a hierarchy has no level-0 member, the whole result is null.
							return null;

						} else {
							final IAxisMember firstMember = members.get(0);
							levelCoordinates[0] = firstMember.getDiscriminator();
						}
					}

				}
			}

		}
		return new Location(arrayLocation);
	}

	/**
	 * Expand a set of locations. It is possible that expanding a location results in an empty Set
	 * if one of the coordinates contains a value not included in the cube.
	 * 
	 * @param locations
	 *            set of locations
	 * @return expanded
	 */
	public final static Set<ILocation> expandAll(List<? extends IHierarchy> hierarchies,
			Collection<ILocation> locations) {
		// Being a set, it drops duplicates when several ranges expand to the same point.
		Set<ILocation> expandedLocations = new LocationSet();
		for (ILocation inputLocation : locations) {
			if (inputLocation.isRange()) {
				final Set<ILocation> locs = expand(hierarchies, inputLocation,
						(boolean[][]) null);
				if (null != locs) {
					expandedLocations.addAll(locs);
				}
			} else {
				expandedLocations.add(inputLocation);
			}
		}
		return expandedLocations;
	}

	/**
	 * Expand a set of locations. Each range location is transformed in a single range location
	 * whose wildcards and collections are resolved on the hierarchies (see
	 * {@link #expandToRange(List, ILocation, boolean[][])}). Locations whose coordinates do not
	 * exist in the hierarchies are dropped.
	 * 
	 * @param locations
	 * @return set of locations
	 */
	public final static Set<ILocation> expandAllToRange(List<? extends IHierarchy> hierarchies,
			Collection<ILocation> locations) {
		Set<ILocation> expandedLocations = new LocationSet();
		for (ILocation inputLocation : locations) {
			if (inputLocation.isRange()) {
				final ILocation expLoc = expandToRange(hierarchies, inputLocation, (boolean[][]) null);
				if (null != expLoc) {
					expandedLocations.add(expLoc);
				}
			} else {
				expandedLocations.add(inputLocation);
			}
		}
		return expandedLocations;
	}

	/**
	 * Check the validity of a location with respect to the given hierarchical mapping, which was
	 * supposed to be constructed from the same multidimensional structure.
	 * 
	 * @param location
	 * @param mapping
	 * @return true if the location passes the check
	 */
	@SuppressWarnings("unchecked")
	public static boolean isValid(ILocation location, IHierarchicalMapping mapping) {
		// Simple check on the number of hierarchies
		int hierCount = location.getHierarchyCount();
		// The mapping also counts the measure hierarchy, hence the minus one. A count or depth
		// mismatch is an error, whereas unknown coordinates only make the result false.
		if (hierCount != mapping.getHierarchyCount() - 1) {
			throw new IllegalArgumentException("This location has " + hierCount
					+ " hierarchies instead of " + (mapping.getHierarchyCount() - 1) + ": "
					+ String.valueOf(location));
		}
		// First check if all coordinates can be found in the corresponding dictionaries
		for (int h = 0; h < hierCount; h++) {
			// Check coordinate count for this hierarchy
			int depth = location.getLevelDepth(h);
			if (depth > mapping.getLevels(h + 1).size()) {
				throw new IllegalArgumentException("This location expressed " + depth
						+ " levels for hierarchy " + mapping.getHierarchy(h + 1) + " instead of "
						+ mapping.getLevels(h + 1).size() + ": " + String.valueOf(location));
			}
			// Check coordinate positions
			// left truncation avoids consideration of the "All" coordinate whose value is not in
			// the dictionary
			for (int l = mapping.hierarchyHasAll(h + 1) ? 1 : 0; l < depth; l++) {
				Object coord = location.getCoordinate(h, l);
				if (coord != null) {
					// For null coordinates we don't need to check dictionary
					IDictionary<Object> dic = (IDictionary<Object>) mapping.getDictionaries()[mapping
							.getCoordinate(h + 1, l)];
					// A collection is valid as soon as one of its values is known. Null
					// coordinates are not checked at all.
					if (coord instanceof Collection<?>) {
						boolean hasValid = false;
						Collection<Object> coords = (Collection<Object>) coord;
						for (Object c : coords) {
							if (dic.getPosition(c) >= 0) {
								// Found a valid coordinate
								hasValid = true;
								break;
							}
						}
						if (!hasValid) {
							return false;
						}
					} else if (dic.getPosition(coord) < 0) {
						return false; // found an invalid coordinate
					}
				}
			}
		}
		return true;
	}

	/**
	 * @param hierarchyPath
	 * @return true if a hierarchy path of a query is a range.
	 */
	public static boolean isRange(final Object[] hierarchyPath) {
		boolean isRange = false;
		if (null != hierarchyPath) {
			for (Object discriminator : hierarchyPath) {
				if ((discriminator == null) || discriminator instanceof Collection) {
					isRange = true;
					break;
				}
			}
		}

		return isRange;
	}

	public static boolean isRange(ILocation location, IHierarchyInfo hierarchyInfo) {
		return isRange(location, hierarchyInfo.getOrdinal() - 1);
	}

	public static boolean isRange(ILocation location, int hierarchyIndex) {
		for (int i = 0; i < location.getLevelDepth(hierarchyIndex); i++) {
			Object discriminator = location.getCoordinate(hierarchyIndex, i);
			if ((discriminator == null) || discriminator instanceof Collection) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if location contains a range on one of the hierarchies specified by
	 *         hierarchiesInfos.
	 * @throws NullPointerException
	 *             if parameter is null, or contains one hierarchy info which is null.
	 */
	public static boolean isRange(ILocation location, IHierarchyInfo[] hierarchiesInfos) {
		int[] hierarchiesIndex = new int[hierarchiesInfos.length];
		for (int i = 0; i < hierarchiesInfos.length; i++) {
			hierarchiesIndex[i] = hierarchiesInfos[i].getOrdinal() - 1;
		}
		return isRange(location, hierarchiesIndex);
	}

	/**
	 * @return true if location contains a range on one of the hierarchiesIndex.
	 * @throws NullPointerException
	 *             if parameter is null.
	 */
	public static boolean isRange(ILocation location, int[] hierarchiesIndex) {
		for (int hierarchyIndex : hierarchiesIndex) {
			if (isRange(location, hierarchyIndex)) {
				return true;
			}
		}
		return false;
	}

	public static Object[] copyPath(ILocation location, IHierarchyInfo hierarchyInfo) {
		return copyPath(location, hierarchyInfo.getOrdinal() - 1);
	}

	public static Object[] copyPath(ILocation location, int hierarchyIndex) {
		final int levelDepth = location.getLevelDepth(hierarchyIndex);
		// A negative depth yields null, and a depth of 0 yields an empty path.
		if (levelDepth < 0) {
			return null;
		}
		Object[] path = new Object[levelDepth];
		for (int i = 0; i < levelDepth; i++) {
			path[i] = location.getCoordinate(hierarchyIndex, i);
		}
		return path;
	}

	public static Object[] copyPath(ILocation location, int hierarchyIndex, int nbCoordinates)
			throws QuartetRuntimeException {
		// A negative count yields null and zero yields an empty path. A count beyond the path
		// depth is an error.
		if (nbCoordinates < 0) {
			return null;
		}

		if (nbCoordinates > location.getLevelDepth(hierarchyIndex)) {
			throw new QuartetRuntimeException(
					"Using copyPath method with a number of coordinates ("
							+ nbCoordinates
							+ ")  greater than the number of coordinates in the hierarchy index "
							+ hierarchyIndex);
		}

		Object[] path = new Object[nbCoordinates];
		for (int i = 0; i < nbCoordinates; i++) {
			path[i] = location.getCoordinate(hierarchyIndex, i);
		}
		return path;
	}

	/**
	 * Expand a location into a single range location: wildcards and collections (of the levels to
	 * expand) are replaced by the set of discriminators of the matching members of the
	 * hierarchies.
	 * <ul>
	 * <li>A location which is not a range is returned as is
	 * <li>If no member matches on one of the hierarchies, null is returned
	 * </ul>
	 * 
	 * @param hierarchies
	 * @param location
	 * @param levelsToExpand
	 *            For each hierarchy, the levels to expand, or null to expand all of them
	 * @return the expanded range location
	 */
	public static ILocation expandToRange(List<? extends IHierarchy> hierarchies,
			ILocation location, boolean[][] levelsToExpand) {
		if (location == null) {
			return null;
		}

		final int hierCount = location.getHierarchyCount();
		// The hierarchies list has one more entry than the location, with index 0 not matching any
		// location index.
		if ((hierarchies == null) || ((hierarchies.size() - 1) != hierCount)) {
			throw new QuartetRuntimeException("activepivot-core",
					"ERROR_RANGE_LOCATION_HIERARCHIES", new Object[0]);
		}

		if ((levelsToExpand != null) && (levelsToExpand.length < hierCount)) {
			throw new QuartetRuntimeException("activepivot-core",
					"ERROR_RANGE_LOCATION_EXPAND", new Object[] { Integer.valueOf(hierCount) });
		}

		// Initialization
		if (!location.isRange()) {
			return location; // The location must contains no collection at all
		}

		// Create the location pattern we use for the expanded location
		ILocationPattern locationPattern;
		if (levelsToExpand != null) {
			boolean[][] pattern = new boolean[levelsToExpand.length][];
			for (int i = 0; i < hierCount; i++) {
				int lDepth = location.getLevelDepth(i);

				// Hierarchies absent from the location keep a null row in the pattern.
				if (lDepth <= 0) {
					continue; // ignore hierarchies not present in the location
				}

				boolean[] _levelsToExpand = levelsToExpand[i];
				pattern[i] = (_levelsToExpand == null)
						? new boolean[lDepth]
						: new boolean[Math.min(_levelsToExpand.length, lDepth)];
				for (int j = 0; j < lDepth; j++) {
					if (_levelsToExpand != null) {
						if (_levelsToExpand.length < j) {
							break;
						}
						if (_levelsToExpand.length <= j || !_levelsToExpand[j]) {
							continue; // do not expand this level
						}
					}

					// wildcards and collections are expanded
					Object coord = location.getCoordinate(i, j);
					if (coord == null || coord instanceof Collection<?>) {
						pattern[i][j] = true;
					}
				}
			}
			locationPattern = location.createPattern(pattern);
		} else {
			locationPattern = location.createWildCardPattern();
		}
		final int numPatterns = locationPattern.getPatternCount();
		if (numPatterns == 0) {
			return location; // Nothing to expand
		}
		final List<Set<Object>> coordinatesHolder = new ArrayList<Set<Object>>();

		for (int i = 0; i < numPatterns; i++) {
			coordinatesHolder.add(new HashSet<Object>());
		}

		final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = groupPatternIdxPerHierarchyIdx(locationPattern);

		if (patternIdxPerHierIdx.isEmpty()) {
			return location;
		}

		// Collect, for each pattern position, the discriminators of the matching members
		int interruptCheckMask = 0x7F, interruptCheckCount = 0;
		for (IHierarchy hierarchy : hierarchies) {
			final int hierarchyIndex = hierarchy != null ? hierarchy.getOrdinal() - 1 : -1;
			final TIntArrayList patternIdxList = patternIdxPerHierIdx.get(hierarchyIndex);
			if (null != patternIdxList) {
				final Object[] path = createPath(patternIdxList, locationPattern, hierarchyIndex);
				final List<? extends IAxisMember> axisMembers = (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);

				// A hierarchy with no matching member makes the whole result null.
				if (axisMembers == null || axisMembers.isEmpty()) {
					return null;
				}

				for (IAxisMember member : axisMembers) {
					// With the mask 0x7F the interruption check runs once every 128 members, at
					// counts 127, 255 and so on.
					if ((++interruptCheckCount & interruptCheckMask) == interruptCheckMask) {
						InterruptionUtil.checkInterruption();
					}

					// Find the member at same level in the parent hierarchies
					IAxisMember current = member;
					// The pattern positions of one hierarchy are walked from last to first while
					// current only moves up through getParent. This relies on those positions
					// being listed in increasing level order.
					for (int j = patternIdxList.size() - 1; j >= 0; j--) {
						final int patternIdx = patternIdxList.getQuick(j);
						final int patternLevel = locationPattern.getLevel(patternIdx);
						while (current.getDepth() > patternLevel) {
							current = current.getParent();
						}
						coordinatesHolder.get(patternIdx).add(current.getDiscriminator());
					}
				}
			}
		}

		// Each pattern position receives the set of discriminators of every matched member at that
		// level.
		return locationPattern.generate(coordinatesHolder.toArray());

	}

	/**
	 * Expand a location into point locations: wildcards and collections (of the levels to expand)
	 * are replaced by the discriminators of each matching member of the hierarchies.
	 * <ul>
	 * <li>A location which is not a range is returned as a singleton
	 * <li>If no member matches on one of the hierarchies, an empty set is returned
	 * </ul>
	 * 
	 * @param hierarchies
	 * @param location
	 * @param levelsToExpand
	 *            For each hierarchy, the levels to expand, or null to expand all of them
	 * @return set of expanded locations
	 */
	public static Set<ILocation> expand(List<? extends IHierarchy> hierarchies, ILocation location,
			boolean[][] levelsToExpand) {

		if (location == null) {
			return null;
		}

		final int hierCount = location.getHierarchyCount();
		if ((hierarchies == null) || ((hierarchies.size() - 1) != hierCount)) {
			throw new QuartetRuntimeException("activepivot-core",
					"ERROR_RANGE_LOCATION_HIERARCHIES", new Object[0]);
		}

		if ((levelsToExpand != null) && (levelsToExpand.length < hierCount)) {
			throw new QuartetRuntimeException("activepivot-core",
					"ERROR_RANGE_LOCATION_EXPAND", new Object[] { Integer.valueOf(hierCount) });
		}

		// Initialization
		if (!location.isRange()) {
			return Collections.singleton(location); // The location must contains no collection at
													// all
		}
		@SuppressWarnings("deprecation")
		final Set<ILocation> expandedLocations = new LocationSet();

		// Create the location pattern we use for the expanded location
		ILocationPattern locationPattern;
		if (levelsToExpand != null) {
			boolean[][] pattern = new boolean[levelsToExpand.length][];
			for (int i = 0; i < hierCount; i++) {
				int lDepth = location.getLevelDepth(i);

				if (lDepth <= 0) {
					continue; // ignore hierarchies not present in the location
				}

				boolean[] _levelsToExpand = levelsToExpand[i];
				pattern[i] = (_levelsToExpand == null)
						? new boolean[lDepth]
						: new boolean[Math.min(_levelsToExpand.length, lDepth)];
				for (int j = 0; j < lDepth; j++) {
					if (_levelsToExpand != null) {
						if (_levelsToExpand.length < j) {
							break;
						}
						if (_levelsToExpand.length <= j || !_levelsToExpand[j]) {
							continue; // do not expand this level
						}
					}

					// wildcards and collections are expanded
					Object coord = location.getCoordinate(i, j);
					if (coord == null || coord instanceof Collection<?>) {
						pattern[i][j] = true;
					}
				}
			}
			locationPattern = location.createPattern(pattern);
		} else {
			locationPattern = location.createWildCardPattern();
		}

		if (locationPattern.getPatternCount() == 0) {
			// Nothing to expand
			return Collections.singleton(location);
		}

		final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = groupPatternIdxPerHierarchyIdx(locationPattern);

		long interruptCheckCount = 0;

		// Partial coordinates of the expanded locations, completed hierarchy after hierarchy
		final ArrayList<Object[]> coordinates = new ArrayList<Object[]>();

		// Number of pattern positions not yet resolved
		int missingPatterns = locationPattern.getPatternCount();

		if (patternIdxPerHierIdx.isEmpty()) {
			return expandedLocations;
		}

		for (IHierarchy hierarchy : hierarchies) {
			// A provider may hold only some of the cube's hierarchies, so the location index is
			// the position in the list, not the hierarchy's ordinal in the cube.
			final int hierarchyIndex = hierarchy != null ? hierarchies.indexOf(hierarchy) - 1 : -1;
			final TIntArrayList patternIdxList = patternIdxPerHierIdx.get(hierarchyIndex);
			if (null == patternIdxList) {
				continue;
			}

			missingPatterns -= patternIdxList.size();

			// on the last pass the coordinates are put in the results
			final boolean lastPass = missingPatterns <= 0;

			final Object[] path = createPath(patternIdxList, locationPattern, hierarchyIndex);

			final List<? extends IAxisMember> axisMembers = (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);
			// A hierarchy with no matching member gives an empty result, not null.
			if (axisMembers == null || axisMembers.isEmpty()) {
				return Collections.emptySet();
			}

			// The Cartesian product is built hierarchy by hierarchy, and coordinatesChunkLimit is
			// the number of partial rows left by earlier hierarchies. The first member writes into
			// those rows in place; each further member clones them and overwrites the same
			// positions. Example: 2 members on a first hierarchy give [a1] and [a2]. 3 members on
			// the next give [a1,b1] and [a2,b1], then [a1,b2], [a2,b2], [a1,b3] and [a2,b3], which
			// is 6 rows.
			boolean first = true;
			final int coordinatesChunkLimit = coordinates.size();
			for (IAxisMember axisMember : axisMembers) {
				// Interruption is checked on the very first member and then every 100 members.
				if ((interruptCheckCount++) % 100 == 0) {
					InterruptionUtil.checkInterruption();
				}
				// Find the member at same level in the parent hierarchies
				final Object[] wildCardSolvingDiscriminators = new Object[patternIdxList.size()];
				IAxisMember current = axisMember;
				for (int j = patternIdxList.size() - 1; j >= 0; j--) {
					final int patternIdx = patternIdxList.getQuick(j);
					final int patternLevel = locationPattern.getLevel(patternIdx);
					while (current.getDepth() > patternLevel) {
						current = current.getParent();
					}
					wildCardSolvingDiscriminators[j] = current.getDiscriminator();
				}

				// No earlier hierarchy produced rows, so each member starts a new row sized to the
				// full pattern count.
				if (coordinatesChunkLimit == 0) {
					final Object[] init = new Object[locationPattern.getPatternCount()];
					for (int j = 0; j < patternIdxList.size(); j++) {
						init[patternIdxList.getQuick(j)] = wildCardSolvingDiscriminators[j];
					}
					if (lastPass) {
						expandedLocations.add(locationPattern.generate(init));
					} else {
						coordinates.add(init);
					}
				} else if (first) {
					for (int i = 0; i < coordinatesChunkLimit; i++) {
						final Object[] init = coordinates.get(i);
						for (int j = 0; j < patternIdxList.size(); j++) {
							init[patternIdxList.getQuick(j)] = wildCardSolvingDiscriminators[j];
						}
						if (lastPass) {
							expandedLocations.add(locationPattern.generate(init));
						}
					}
				} else {
					for (int i = 0; i < coordinatesChunkLimit; i++) {
						final Object[] cloned = coordinates.get(i).clone();
						for (int j = 0; j < patternIdxList.size(); j++) {
							cloned[patternIdxList.getQuick(j)] = wildCardSolvingDiscriminators[j];
						}
						if (lastPass) {
							expandedLocations.add(locationPattern.generate(cloned));
						} else {
							coordinates.add(cloned);
						}
					}
				}

				first = false;
			}

			if (lastPass) {
				break;
			}
		}

		return expandedLocations;
	}

	/**
	 * <strong>If the given location contain a range that is not a wildCard then this method also
	 * returns false</strong>
	 * 
	 * @param givenLoc
	 * @return true if the given location contain a wildcard, false otherwise
	 */
	public static boolean hasWildcard(ILocation givenLoc) {
		if (!givenLoc.isRange()) {
			return false;
		}

		for (int i = 0; i < givenLoc.getHierarchyCount(); i++) {
			for (int j = 0; j < givenLoc.getLevelDepth(i); j++) {
				Object coordinate = givenLoc.getCoordinate(i, j);
				// Only a null coordinate counts. A location whose ranges are all collections
				// returns false.
				if (coordinate == null) {
					// The hierarchy is a *
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * @param location
	 *            any location
	 * @return true if location has an empty path in one of its dimensions
	 */
	public static boolean hasNullPath(ILocation location) {
		int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; h++) {
			if (location.getLevelDepth(h) == 0)
				return true;
		}
		return false;
	}

	public enum HasAnalysisLevelCoordinatesResult {
		/**
		 * No coordinates on analysis levels
		 */
		NO,

		/**
		 * Coordinates present at top level of ranges on analysis levels
		 */
		TOP_LEVEL,

		/**
		 * Coordinates present strictly below the top level of ranges on analysis levels
		 */
		DEEP

	}

	/**
	 * States whether a location has coordinates on analysis levels of its hierarchical mapping.
	 *
	 * @param location
	 *            input location
	 * @param mapping
	 *            the hierarchical mapping
	 * @return where the analysis level coordinates are, if any
	 */
	public static HasAnalysisLevelCoordinatesResult hasAnalysisLevelCoordinates(
			ILocation location, IHierarchicalMapping mapping) {
		HasAnalysisLevelCoordinatesResult result = HasAnalysisLevelCoordinatesResult.NO;
		// Coordinates from getStandardCoordinateCount() upward are the analysis ones. Scanning
		// them from the last, any expressed one below the top level returns DEEP at once;
		// otherwise TOP_LEVEL is kept if one is expressed at level 0.
		for (int c = mapping.getCoordinateCount() - 1; c >= mapping
				.getStandardCoordinateCount(); c--) {
			int h = mapping.getHierarchyIndex(c) - 1;
			int l = mapping.getLevelIndex(c);
			if (location.getLevelDepth(h) > l) {
				if (l != 0) {
					return HasAnalysisLevelCoordinatesResult.DEEP;
				} else {
					result = HasAnalysisLevelCoordinatesResult.TOP_LEVEL;
				}
			}
		}
		return result;
	}

	/**
	 * @param hierarchies
	 * @param location
	 * @param levelsToResolve
	 *            For each hierarchy, the levels to resolve, or null to resolve all of them
	 * @return the new location corresponding to the resolution. Method will return null if the
	 *         location is not valid.
	 */
	public static ILocation resolveRanges(List<? extends IHierarchy> hierarchies,
			ILocation location, boolean[][] levelsToResolve) {

		if (location == null) {
			return null;
		}

		final int hierCount = location.getHierarchyCount();
		if ((hierarchies == null) || ((hierarchies.size() - 1) != hierCount)) {
			// Unlike expand and expandToRange, invalid arguments here are logged and give null
			// instead of an exception.
			logger.log(Level.SEVERE, "ERROR_RANGE_LOCATION_HIERARCHIES");
			return null; // Unable to resolve the location, hierarchies collection must be specified
		}

		if ((levelsToResolve != null) && (levelsToResolve.length < hierCount)) {
			logger.log(Level.SEVERE, "ERROR_RANGE_LOCATION_EXPAND", Integer.valueOf(hierCount));
			return null; // Unable to resolve the location, same count of hierarchy is necessary
		}

		// Initialization
		if (!location.isRange()) {
			return location; // The location must contains no collection at all
		}

		Object[][] copyArrayLocation = null; // init to null to avoid a useless copy of the
												// coordinates

		for (int i = 0; i < hierCount; i++) {
			final int lDepth = location.getLevelDepth(i);
			if (lDepth >= 0) {
				final IHierarchy hierarchy = hierarchies.get(i + 1);
				final boolean[] _levelsToResolve = levelsToResolve == null ? null : levelsToResolve[i];
				for (int j = 0; j < lDepth; j++) {
					if (_levelsToResolve != null) {
						if (_levelsToResolve.length < j) {
							break;
						}
						if (_levelsToResolve.length <= j || !_levelsToResolve[j]) {
							continue; // do not resolve this level
						}
					}

					if (copyArrayLocation == null) {
						copyArrayLocation = location.arrayCopy();
					}

					if (hierarchy != null) {
						// Levels are resolved in increasing order on the same copy, so the path
						// used for level j already holds the resolved values of levels 0 to j-1. A
						// non-range coordinate is replaced too: by the matching member's
						// discriminator, or by an empty set when the path is unknown.
						copyArrayLocation[i][j] = resolveRange(copyArrayLocation, hierarchy, i, j);
					}
				}
			}
		}

		// Create a new location if the coordinates were copied
		if (copyArrayLocation != null) {
			return new Location(copyArrayLocation);
		}

		return location;
	}

	/**
	 * @param arrayLocation
	 * @param hierarchy
	 * @param i
	 *            hierarchy index
	 * @param j
	 *            level index
	 * @return the discriminator of the single member matching the path up to j, the set of
	 *         discriminators if several members match, or an empty set if none
	 */
	protected static Object resolveRange(Object[][] arrayLocation, IHierarchy hierarchy, int i,
			int j) {
		// Retrieve the members denoted by the path
		final Object[] path = new Object[j + 1];
		System.arraycopy(arrayLocation[i], 0, path, 0, j + 1);

		final List<? extends IAxisMember> retrievedMembers = (List<? extends IAxisMember>) hierarchy
				.retrieveMembers(path);

		final int retrievedMembersSize = retrievedMembers.size();
		if (retrievedMembers.isEmpty()) {
			// Path not found
			return Collections.emptySet();
		} else if (retrievedMembers.size() == 1) {
			// One member gives its discriminator, several give a set of discriminators, and none
			// gives an empty set.
			return retrievedMembers.get(0).getDiscriminator();
		}

		// Several members found: build a collection
		Collection<Object> range = new HashSet<Object>();
		for (int idx = 0; idx < retrievedMembersSize; idx++) {
			range.add(retrievedMembers.get(idx).getDiscriminator());
		}
		return range;
	}

	/**
	 * @param location
	 * @param hierInfo
	 * @return length of the hierarchy path
	 */
	public static int getDepth(ILocation location, IHierarchyInfo hierInfo) {
		return location.getLevelDepth(hierInfo.getOrdinal() - 1);
	}

	public static boolean isAtOrBelowLevel(ILocation location, ILevelInfo lvlInfo) {
		// The depth must exceed the level ordinal: level ordinal 2 needs a path of at least 3
		// coordinates.
		return getDepth(location, lvlInfo.getHierarchyInfo()) > lvlInfo.getOrdinal();
	}

	/**
	 * Check if location is exactly at given level (not above, not below)
	 * 
	 * @param location
	 * @param lvlInfo
	 * @return true if depth of location on given hierarchy equals level ordinal + 1
	 */
	public static boolean isAtLevel(ILocation location, ILevelInfo lvlInfo) {
		// Exact match: level ordinal 2 needs a depth of 3, no more and no less.
		return getDepth(location, lvlInfo.getHierarchyInfo()) == lvlInfo.getOrdinal() + 1;
	}

	public static Object getCoordinate(ILocation location, ILevelInfo lvlInfo)
			throws QuartetRuntimeException {

		// Looking for the coordinate of a node on the specified level, location must match this
		// depth
		if (isAtOrBelowLevel(location, lvlInfo)) {
			return location.getCoordinate(lvlInfo.getHierarchyInfo().getOrdinal() - 1,
					lvlInfo.getOrdinal());
		}

		// The location's path must reach the level, otherwise there is no coordinate to return.
		throw new QuartetRuntimeException("Cannot get coordinate of location at level "
				+ lvlInfo.getOrdinal() + " of hierarchy "
				+ (lvlInfo.getHierarchyInfo().getOrdinal() - 1)
				+ " because the depth for this hierarchy is "
				+ LocationUtil.getDepth(location, lvlInfo.getHierarchyInfo()));
	}

	public static ILocation createModifiedLocation(ILocation loc, IHierarchyInfo hierInfo,
			Object[] path) {
		return new ModifiedLocation(loc, hierInfo.getOrdinal() - 1, path);
	}

	/**
	 * @param loc
	 * @param modifiedHierarchiesInfo
	 *            ordered list of hierarchies
	 * @param modifiedCoordinates
	 *            new coordinates for specified hierarchies. Must be of the same size as
	 *            modifiedHierarchiesInfo. Each position i in this array correspond to hierarchy
	 *            modifiedHierarchiesInfo(i)
	 * @return a location where the specified hierarchies are overwritten with specified coordinates
	 */
	public static ILocation createModifiedLocation(ILocation loc,
			List<IHierarchyInfo> modifiedHierarchiesInfo, Object[][] modifiedCoordinates) {

		if (modifiedHierarchiesInfo == null) {
			throw new NullPointerException("modifiedHierarchiesInfo cannot be null.");
		}

		int size = modifiedHierarchiesInfo.size();
		int[] modifiedHierarchiesIdx = new int[size];
		int i = 0;
		for (IHierarchyInfo hierInfo : modifiedHierarchiesInfo) {
			modifiedHierarchiesIdx[i++] = hierInfo.getOrdinal() - 1;
		}

		return new ModifiedLocation(loc, modifiedHierarchiesIdx, modifiedCoordinates);
	}

	/**
	 * <p>
	 * Creates a range location from {@code originalLocation} with the path of hierarchy
	 * hierInfos[i] extended with wildcards down to the level levelInfos[i] (or one level deeper
	 * than the current path if levelInfos[i] is null).
	 * <p>
	 * If the path is already deeper than the given level, it is unchanged.
	 * </p>
	 * 
	 * @param hierarchies
	 * @param hierInfos
	 * @param levelInfos
	 * @param originalLocation
	 *            location where the ranges will be added
	 * @return the final location, or null if a level is beyond the levels of its hierarchy
	 */
	public static ILocation createRangeLocation(final List<? extends IHierarchy> hierarchies,
			final List<IHierarchyInfo> hierInfos, final List<ILevelInfo> levelInfos,
			final ILocation originalLocation) {
		if (hierInfos.size() != levelInfos.size()) {
			throw new QuartetRuntimeException();
		}
		Object[][] arrayLocation = null;

		// Search the coordinate number of each level of the given range and
		// complete the path if necessary (for each hierarchy)
		for (int i = 0, num = levelInfos.size(); i < num; i++) {
			int hierarchyOrdinal = hierInfos.get(i) != null ? hierInfos.get(i).getOrdinal() : 0;
			// A null level info means one level deeper than the current path. A null hierarchy
			// info gives ordinal 0, which is rejected below.
			int levelOrdinal = levelInfos.get(i) != null ? levelInfos.get(i).getOrdinal() : -1;

			if (hierarchyOrdinal <= 0 || hierarchyOrdinal > originalLocation.getHierarchyCount()) {
				throw new IllegalArgumentException("Illegal hierarchy ordinal "
						+ hierarchyOrdinal + " for location " + originalLocation);
			}

			int partialLocationDepth = originalLocation.getLevelDepth(hierarchyOrdinal - 1);
			if (levelOrdinal < 0) {
				levelOrdinal = partialLocationDepth;
			} else if (levelOrdinal < partialLocationDepth) {
				// the path is already deeper than the level
				continue;
			}
			// hierarchies is indexed by ordinal, while the location is indexed by ordinal minus
			// one.
			if (levelOrdinal >= hierarchies.get(hierarchyOrdinal).getLevels().size()) {
				// can not complete the path at this level
				return null;
			}
			if (arrayLocation == null) {
				arrayLocation = originalLocation.arrayCopy();
			}
			// The remaining positions stay null. Example: the path [AllMember, X] extended to
			// level ordinal 3 becomes [AllMember, X, null, null].
			arrayLocation[hierarchyOrdinal - 1] = new Object[levelOrdinal + 1];
			// Copy the given location for this hierarchy
			for (int d = 0; d < partialLocationDepth; d++) {
				arrayLocation[hierarchyOrdinal - 1][d] = originalLocation.getCoordinate(
						hierarchyOrdinal - 1, d);
			}
		}
		return arrayLocation == null ? originalLocation : new Location(arrayLocation);
	}

	/**
	 * <p>
	 * Creates a range location from {@code originalLocation} with the path of the hierarchy of
	 * levelInfos[i] set down to the level levelInfos[i], missing coordinates being wildcards.
	 * </p>
	 * 
	 * @param levelInfos
	 * @param originalLocation
	 *            location where the ranges will be added
	 * @return the final location
	 */
	public static ILocation createRangeLocation(List<? extends ILevelInfo> levelInfos,
			ILocation originalLocation) {

		Object[][] arrayLocation = null;

		// Search the coordinate number of each level of the given range and
		// complete the path if necessary (for each hierarchy)
		int numLevels = levelInfos.size();
		for (int i = 0; i < numLevels; i++) {
			ILevelInfo levelInfo = levelInfos.get(i);
			int hierarchyOrdinal = levelInfo.getHierarchyInfo().getOrdinal();
			int levelOrdinal = levelInfo.getOrdinal();
			int partialLocationLength = originalLocation.getLevelDepth(hierarchyOrdinal - 1);

			// The level is below the path, or its coordinate is not a wildcard
			if (levelOrdinal >= partialLocationLength
					|| originalLocation.getCoordinate(hierarchyOrdinal - 1, levelOrdinal) != null) {

				// Creation of the wildcard location array (fill at null)
				if (arrayLocation == null) {
					arrayLocation = originalLocation.arrayCopy();
				}
				// The path is rebuilt down to the level: the coordinates above the level are kept,
				// the level and any position past the old path stay null. A level already within
				// the path with a null coordinate leaves the hierarchy unchanged.
				arrayLocation[hierarchyOrdinal - 1] = new Object[levelOrdinal + 1];

				// Copy the given location for this hierarchy, above the level
				for (int l = 0; l < partialLocationLength && l < levelOrdinal; l++) {
					arrayLocation[hierarchyOrdinal - 1][l] = originalLocation.getCoordinate(
							hierarchyOrdinal - 1, l);
				}
			}
		}
		return arrayLocation == null ? originalLocation : new Location(arrayLocation);
	}

	public static final class ConvertLocationsResult {

		public static final Set<ILocation> EMPTY_SET = Collections.emptySet();

		public static final Map<ILocation, List<IUnresolvedPath>> EMPTY_MAP = Collections
				.emptyMap();

		/** correct locations */
		private Set<ILocation> convertedLocations = EMPTY_SET;

		/** unresolved locations */
		private Map<ILocation, List<IUnresolvedPath>> unresolvedLocations = EMPTY_MAP;

		/**
		 * add a resolved location
		 * 
		 * @param location
		 */
		protected void addConvertedLocation(ILocation location) {
			// The shared empty constants are sentinels replaced on the first add. When nothing was
			// added, the getters return these immutable empties, which callers must not modify.
			if (convertedLocations == EMPTY_SET) {
				convertedLocations = new LocationSet();
			}
			convertedLocations.add(location);
		}

		/**
		 * add an unresolved path of a location
		 * 
		 * @param strLocation
		 * @param hierarchyOrdinal
		 * @param path
		 */
		protected void addUnresolvedPath(ILocation strLocation, int hierarchyOrdinal, String[] path) {
			if (unresolvedLocations == EMPTY_MAP) {
				unresolvedLocations = new HashMap<ILocation, List<IUnresolvedPath>>();
			}
			// There is one entry per input location, listing every unresolved hierarchy path of
			// it.
			List<IUnresolvedPath> unresolvedPaths = unresolvedLocations.get(strLocation);
			if (unresolvedPaths == null) {
				unresolvedPaths = new ArrayList<IUnresolvedPath>();
				unresolvedLocations.put(strLocation, unresolvedPaths);
			}
			unresolvedPaths.add(new UnresolvedPath(hierarchyOrdinal, path));
		}

		public Set<ILocation> getConvertedLocations() {
			return convertedLocations;
		}

		public Map<ILocation, List<IUnresolvedPath>> getUnresolvedLocations() {
			return unresolvedLocations;
		}
	}

	protected static TIntObjectHashMap<TIntArrayList> groupPatternIdxPerHierarchyIdx(
			final ILocationPattern locationPattern) {
		final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = new TIntObjectHashMap<TIntArrayList>();
		// Keys are 0-based location hierarchy indexes, and each list holds pattern indexes in
		// increasing order.
		for (int i = 0; i < locationPattern.getPatternCount(); i++) {
			final int d = locationPattern.getHierarchy(i);
			TIntArrayList patternIdxList = patternIdxPerHierIdx.get(d);
			if (patternIdxList == null) {
				patternIdxList = new TIntArrayList();
				patternIdxPerHierIdx.put(d, patternIdxList);
			}
			patternIdxList.add(i);
		}
		return patternIdxPerHierIdx;
	}

	/**
	 * Remove the wildcards and/or null elements from the end of a hierarchy drill path. E.g :<br>
	 * queries can be optimized from <code>[NY,*,*]</code> to <code>[NY]</code>
	 * 
	 * @param patternIdxList
	 *            List of the pattern elements whose coordinates are wildcards/null
	 * @param locationPattern
	 *            Object representing the wildcards/nulls in the discriminator.
	 * @param hierarchyIndex
	 *            index of the hierarchy for which the path should be created
	 * @return shortened path
	 */
	protected static Object[] createPath(final TIntArrayList patternIdxList,
			final ILocationPattern locationPattern, final int hierarchyIndex) {
		final int lastPatternIdx = patternIdxList.getQuick(patternIdxList.size() - 1);
		final int lastPatternLevel = locationPattern.getLevel(lastPatternIdx);
		int indexOfLastNonWildcardOrPattern = locationPattern.getReference().getLevelDepth(
				hierarchyIndex) - 1;

		// Remove wildcards/null from the end of the hierarchy drill path
		while (indexOfLastNonWildcardOrPattern > lastPatternLevel) {
			final Object discriminator = locationPattern.getReference().getCoordinate(
					hierarchyIndex, indexOfLastNonWildcardOrPattern);

			if (discriminator != null && !(discriminator instanceof Collection)) {
				break;
			} else {
				indexOfLastNonWildcardOrPattern--;
			}
		}

		// Wildcard positions stay null or collections in the path, so retrieveMembers returns all
		// members under them.
		final Object[] path = new Object[indexOfLastNonWildcardOrPattern + 1];
		for (int i = 0; i <= indexOfLastNonWildcardOrPattern; i++) {
			path[i] = locationPattern.getReference().getCoordinate(hierarchyIndex, i);
		}
		return path;
	}

	/**
	 * Prints a location in a specific format using axes names.
	 * 
	 * @param location
	 * @param mapping
	 * @return A printable string.
	 */
	public static String printLocation(ILocation location, IHierarchicalMapping mapping) {
		return printLocation(new StringBuilder(), location, mapping).toString();
	}

	/**
	 * Prints a location in a specific format using axes names into a given {@link StringBuilder}.
	 * 
	 * @param sb
	 * @param location
	 * @param mapping
	 * @return the given {@link StringBuilder}.
	 */
	public static StringBuilder printLocation(StringBuilder sb, ILocation location,
			IHierarchicalMapping mapping) {
		// Only separators written by this call are trimmed, so any text already in sb is kept.
		int startLen = sb.length();
		int numHierarchies = location.getHierarchyCount();

		for (int h = 0; h < numHierarchies; h++) {
			// Ignore this hierarchy if not defined in the location
			int depth = location.getLevelDepth(h);
			if (depth == 0) {
				continue;
			}
			int startLevel = 0;
			IHierarchyInfo hierInfo = mapping.getHierarchy(h + 1);
			if (mapping.hierarchyHasAll(h + 1)) {
				// the ALL level is not printed
				startLevel++;
			}

			// If the location makes reference only to the ALL level,
			// the hierarchy is not written
			if (startLevel < depth) {

				// Write the hierarchy
				sb.append(hierInfo.getName()).append('@')
						.append(hierInfo.getDimensionInfo().getName()).append(':');

				// Write the level names
				int l = startLevel;
				while (l < depth) {
					ILevelInfo lvl = mapping.getLevelInfo(mapping.getCoordinate(h + 1, l));
					sb.append(lvl.getName());
					if (l != depth - 1)
						sb.append('\\');
					l++;
				}
				sb.append('=');

				// Write coordinates
				l = startLevel;
				while (l < depth) {
					Object coord = location.getCoordinate(h, l);
					// Output is like Hier@Dim:L1\L2=a\b, with hierarchies separated by commas and
					// a wildcard printed as [*].
					sb.append(coord == null ? "[*]" : coord.toString());
					if (l != depth - 1)
						sb.append('\\');
					l++;
				}
				sb.append(',');
			}
		}
		// remove the last separator if any written
		int length = sb.length();
		if (length > startLen) {
			sb.setLength(length - 1);
		} else {
			// Nothing written means every hierarchy was empty or stopped at the ALL level.
			sb.append("GRAND TOTAL");
		}
		return sb;
	}

	public static class Expander implements Iterator<ILocation> {

		protected boolean finishedLocGeneration;

		protected ILocation generatedLocation;
		protected boolean generatedLocationExists;

		/**
		 * Initial location pattern given to be expanded.
		 */
		protected ILocationPattern locationPattern;

		/**
		 * For each expanded hierarchy, the list of arrays of member discriminators solving the
		 * pattern positions on this hierarchy.
		 */
		protected List<List<Object[]>> coordinatesPerHier;

		/**
		 * Array containing for each hierarchy the current position to consider on this hierarchy
		 */
		protected int[] currPos;

		/**
		 * For each hierarchy, the max number of elements to change (ie: size() - 1 of the
		 * coordinates coordinatesPerHier for each hierarchy)
		 */
		protected int[] maxPos;

		protected int combinedCoordinatesSize = 0;

		/**
		 * @param givenHierarchies
		 * @param givenLocationPattern
		 */
		public Expander(List<IHierarchy> givenHierarchies, ILocationPattern givenLocationPattern) {
			this.finishedLocGeneration = false;
			this.generatedLocation = null;
			this.generatedLocationExists = false;
			this.locationPattern = givenLocationPattern;
			// An empty pattern yields its reference location exactly once.
			if (givenLocationPattern.getPatternCount() == 0) {
				this.generatedLocation = givenLocationPattern.getReference();
				this.generatedLocationExists = true;
				this.finishedLocGeneration = true;
				return;
			}

			final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = LocationUtil.groupPatternIdxPerHierarchyIdx(givenLocationPattern);
			long interruptCheckCount = 0;

			this.coordinatesPerHier = new ArrayList<List<Object[]>>();

			if (patternIdxPerHierIdx.isEmpty()) {
				this.finishedLocGeneration = true;
				return;
			}
			int missingPatterns = this.locationPattern.getPatternCount();

			// Calculate now the coordinates per hierarchy and store it for future uses
			for (IHierarchy hierarchy : givenHierarchies) {
				final List<Object[]> coordinates = new ArrayList<Object[]>();

				final int hierarchyIndex = (hierarchy != null) ? hierarchy.getOrdinal() - 1 : -1;
				final TIntArrayList patternIdxList = patternIdxPerHierIdx.get(hierarchyIndex);

				if (null == patternIdxList) {
					continue;
				}

				missingPatterns -= patternIdxList.size();
				final boolean lastPass = missingPatterns <= 0;
				final Object[] path = LocationUtil.createPath(patternIdxList, givenLocationPattern,
						hierarchyIndex);
				final List<? extends IAxisMember> axisMembers = (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);

				// If any hierarchy has no matching member, the iterator yields nothing.
				if (axisMembers == null || axisMembers.isEmpty()) {
					// Nothing to generate
					this.finishedLocGeneration = true;
					return;
				}

				for (IAxisMember axisMember : axisMembers) {
					if ((interruptCheckCount++) % 100 == 0) {
						InterruptionUtil.checkInterruption();
					}

					// Find the member at same level in the parent hierarchies
					final Object[] wildCardSolvingDiscriminators = new Object[patternIdxList.size()];
					IAxisMember current = axisMember;
					for (int j = patternIdxList.size() - 1; j >= 0; j--) {
						final int patternIdx = patternIdxList.getQuick(j);
						final int patternLevel = givenLocationPattern.getLevel(patternIdx);
						while (current.getDepth() > patternLevel) {
							current = current.getParent();
						}
						wildCardSolvingDiscriminators[j] = current.getDiscriminator();
					}
					coordinates.add(wildCardSolvingDiscriminators);
				}

				coordinatesPerHier.add(coordinates);

				if (lastPass) {
					break;
				}
			}

			this.currPos = new int[this.coordinatesPerHier.size()];
			this.maxPos = new int[this.coordinatesPerHier.size()];
			// This works as an odometer. The last position starts at -1, so the first hasNext
			// moves it to 0 and yields the first combination; the last hierarchy changes fastest.
			this.currPos[this.currPos.length - 1] = -1;
			for (int i = 0; i < this.maxPos.length; i++) {
				this.maxPos[i] = coordinatesPerHier.get(i).size() - 1;
			}

			for (int i = 0; i < this.coordinatesPerHier.size(); i++) {
				// Coordinates of successive hierarchies are concatenated in visit order, so that
				// order must match the pattern order expected by generate.
				this.combinedCoordinatesSize += this.coordinatesPerHier.get(i).get(0).length;
			}
		}

		@Override
		public boolean hasNext() {
			if (this.generatedLocationExists) {
				return true;
			}
			if (this.finishedLocGeneration) {
				return false;
			}
			for (int i = this.currPos.length - 1; i >= 0; i--) {
				if (this.currPos[i] < this.maxPos[i]) {
					this.currPos[i]++;
					// Reset positions.
					for (int j = this.currPos.length - 1; j > i; j--) {
						this.currPos[j] = 0;
					}

					final Object[] combinedCoordinates = new Object[this.combinedCoordinatesSize];
					int combinedCoordinatesPos = 0;
					for (int j = 0; j < this.currPos.length; j++) {
						final Object[] arrayToAdd = this.coordinatesPerHier.get(j)
								.get(this.currPos[j]);
						System.arraycopy(arrayToAdd, 0, combinedCoordinates,
								combinedCoordinatesPos, arrayToAdd.length);
						combinedCoordinatesPos += arrayToAdd.length;
					}
					this.generatedLocation = this.locationPattern.generate(combinedCoordinates);
					this.generatedLocationExists = true;
					return true;
				}
			}
			this.finishedLocGeneration = true;
			this.generatedLocationExists = false;
			return false;
		}

		@Override
		public ILocation next() {
			// next must follow a true hasNext; it hands back the prepared location and clears the
			// flag.
			this.generatedLocationExists = false;
			return this.generatedLocation;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Expand a range location from results of {@link ILocationPattern#extractValues(ILocation)}.
	 * <p>
	 * The extracted collections must be of type {@link Collection}. The expanding order is the same
	 * as the order in the given location pattern. The last position will change fastest.
	 * 
	 * @see ILocationPattern#extractValues(ILocation)
	 */
	public static class RangeLocationExpander implements Iterator<ILocation> {
		protected final ILocationPattern locationPattern;
		protected final List<Object>[] coordinatesPerPosition;
		protected final int[] maxPos;

		protected boolean finishedLocGeneration;
		protected ILocation generatedLocation;
		protected boolean generatedLocationExists;

		/**
		 * Array containing for each position the index of the current value
		 */
		protected int[] currPos;

		@SuppressWarnings("unchecked")
		public RangeLocationExpander(ILocation locationToExpand) {
			// A point location yields itself once. A wildcard cannot be enumerated and is
			// rejected, so only collection ranges are expanded.
			if (!locationToExpand.isRange()) {
				// the location is not a range, it is the only one generated
				this.generatedLocation = locationToExpand;
				this.generatedLocationExists = true;
				this.finishedLocGeneration = true;
				this.locationPattern = null;
				this.coordinatesPerPosition = null;
				this.maxPos = null;
				return;
			} else if (LocationUtil.hasWildcard(locationToExpand)) {
				// some * coordinates
				throw new QuartetRuntimeException("activepivot-core",
						"EXC_RANGE_LOCATION_EXPAND_NO_WILDCARD",
						new Object[] { locationToExpand.toString() });
			}

			if (locationToExpand instanceof SubLocation) {
				final SubLocation _rangeLocation = (SubLocation) locationToExpand;
				this.locationPattern = _rangeLocation.getLocationPattern();
			} else {
				this.locationPattern = new LocationPattern(locationToExpand);
			}
			final Object[] rangeCoordinates = locationPattern.extractValues(locationToExpand);

			this.coordinatesPerPosition = new ArrayList[rangeCoordinates.length];
			for (int i = 0; i < rangeCoordinates.length; i++) {
				final Object rangeCoord = rangeCoordinates[i];
				if (!(rangeCoord instanceof Collection<?>)) {
					throw new QuartetRuntimeException("activepivot-core",
							"EXC_WRONG_TYPE_RANGE_COORDINATE",
							new Object[] { rangeCoord, rangeCoord.getClass() });
				} else {
					final Collection<Object> _rangeCoord = (Collection<Object>) rangeCoord;
					// An empty collection at any position makes the product empty.
					if (_rangeCoord.isEmpty()) {
						// An empty range generates no location
						this.generatedLocationExists = false;
						this.finishedLocGeneration = true;
						this.maxPos = null;
						return;
					}
					coordinatesPerPosition[i] = new ArrayList<Object>(_rangeCoord);
				}
			}

			this.maxPos = new int[coordinatesPerPosition.length];
			for (int i = 0; i < this.maxPos.length; i++) {
				final List<Object> currentPositionValues = coordinatesPerPosition[i];
				this.maxPos[i] = currentPositionValues.size() - 1;
			}

			this.currPos = new int[this.coordinatesPerPosition.length];
			// The last position starts at -1, so the first hasNext yields the first values of
			// every position; the last position changes fastest.
			this.currPos[this.currPos.length - 1] = -1;

			this.finishedLocGeneration = false;
			this.generatedLocationExists = false;
		}

		@Override
		public boolean hasNext() {
			if (this.generatedLocationExists) {
				return true;
			}
			if (this.finishedLocGeneration) {
				return false;
			}
			for (int i = this.currPos.length - 1; i >= 0; i--) {
				if (this.currPos[i] < this.maxPos[i]) {
					this.currPos[i]++;
					// Reset positions.
					for (int j = this.currPos.length - 1; j > i; j--) {
						this.currPos[j] = 0;
					}

					final Object[] combinedCoordinates = new Object[this.currPos.length];
					for (int j = 0; j < this.currPos.length; j++) {
						combinedCoordinates[j] = this.coordinatesPerPosition[j]
								.get(this.currPos[j]);
					}

					this.generatedLocation = this.locationPattern.generate(combinedCoordinates);
					this.generatedLocationExists = true;
					return true;
				}
			}
			this.finishedLocGeneration = true;
			this.generatedLocationExists = false;
			return false;
		}

		@Override
		public ILocation next() {
			this.generatedLocationExists = false;
			return this.generatedLocation;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
