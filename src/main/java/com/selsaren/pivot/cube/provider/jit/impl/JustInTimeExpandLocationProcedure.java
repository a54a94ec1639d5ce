/*
 * Finds which locations an update touches for one queried location, optionally capped in count.
 * The static entry points cleanse each location, build one procedure for it, feed the procedure
 * every impacted point position from the contribution and removal point lists, then call complete
 * to turn the collected partial points into locations. During process, each impacted point is read
 * only on the location's expressed coordinates and compared with the location's flat or
 * multi-valued pattern. When sub-cube nodes are set, the point is also checked against them. The
 * point's wildcard coordinates are then stored in a dictionary. A null result from complete, a
 * null set from expandLocations or a false result from expandLocation means the cap was exceeded.
 */
package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.ICompiledSubCubeNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.PointLocation;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeCompiler;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;

import gnu.trove.TIntCollection;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Procedure computing the locations affected by an update.
 */
public class JustInTimeExpandLocationProcedure {

	protected final IHierarchicalMapping mapping;
	protected final List<? extends IHierarchy> hierarchies;

	protected final ILocation originalLocation;
	/**
	 * Read from the cleansed location; when false, process stops at the first matching point.
	 */
	protected final boolean locationIsRange;
	/**
	 * Wildcard pattern of the cleansed location; complete fills it with each stored partial point
	 * to rebuild a location.
	 */
	protected final ILocationPattern locationPattern;

	/**
	 * Null unless, for some hierarchy, the cleansed location has depth zero while the original
	 * does not; it then holds those first levels, and complete expands each found location along
	 * them.
	 */
	protected final List<? extends ILevelInfo> analysisLevelsToExpand;

	/**
	 * Cleared in the constructor as soon as any expressed coordinate is a collection; decides
	 * which of the two patterns below is assigned.
	 */
	protected boolean locationIsFlat;
	/**
	 * Only one of these two is assigned from the mapping: one code per standard coordinate, or an
	 * array of codes per coordinate; isMatching treats a single -1 code as matching any value.
	 */
	protected final int[] flatPattern;
	protected final int[][] nonFlatPattern;

	/**
	 * Standard coordinate indexes whose level lies within the cleansed location's depth, in
	 * ascending order; process reads only these from each point.
	 */
	protected final int[] expressedCoordinates;
	/**
	 * Positions inside expressedCoordinates, not standard coordinate indexes, whose coordinate is
	 * null or a collection; only these coordinates are kept for a matching point.
	 */
	protected final int[] wildCards;
	/**
	 * Holds the partial points collected by process; complete reads them back by index from 0 to
	 * size minus one.
	 */
	protected final IntegerArrayDictionary projectionIndex;
	/**
	 * Compiled sub-cube filter; when null, points are matched on coordinates alone.
	 */
	protected final ICompiledSubCubeNode[] nodes;

	public JustInTimeExpandLocationProcedure(
			ILocation originalLocation,
			ILocation cleanseLocation,
			List<? extends ILevelInfo> analysisLevelsToExpand,
			List<? extends IHierarchy> hierarchies,
			ICompiledSubCubeNode[] nodes,
			IHierarchicalMapping mapping) {

		this.originalLocation = originalLocation;
		this.analysisLevelsToExpand = analysisLevelsToExpand;
		this.hierarchies = hierarchies;
		this.nodes = nodes;

		this.mapping = mapping;

		this.locationIsRange = cleanseLocation.isRange();
		this.locationPattern = cleanseLocation.createWildCardPattern();

		// Extract expressed coordinates and identify wildcards
		this.locationIsFlat = true;
		// Example: if standard coordinate 5 maps to hierarchy index 2, level 1, and the cleansed
		// location has depth 3 on hierarchy 1, coordinate 5 is expressed; a null value there makes
		// it a wildcard at its position in expressedCoords.
		int length = mapping.getStandardCoordinateCount();
		int expressedCoordsCount = 0;
		final int[] expressedCoords = new int[length];
		int discWildCardCount = 0;
		final int[] discWildCards = new int[length];
		for (int i = 0; i < length; ++i) {
			// Mapping hierarchy indexes are one higher than location hierarchy indexes, hence the
			// minus one.
			int h = mapping.getHierarchyIndex(i) - 1;
			int l = mapping.getLevelIndex(i);
			if (l < cleanseLocation.getLevelDepth(h)) {
				expressedCoords[expressedCoordsCount] = i;
				Object coord = cleanseLocation.getCoordinate(h, l);
				if (coord == null) {
					discWildCards[discWildCardCount++] = expressedCoordsCount;
				} else if (coord instanceof Collection) {
					// collections are wildcards
					discWildCards[discWildCardCount++] = expressedCoordsCount;
					locationIsFlat = false;
				}
				expressedCoordsCount++;
			}
		}
		// Both buffers were sized for every standard coordinate and are trimmed to the counts
		// actually filled.
		this.expressedCoordinates = Arrays.copyOf(expressedCoords, expressedCoordsCount);
		this.wildCards = Arrays.copyOf(discWildCards, discWildCardCount);

		if (locationIsFlat) {
			this.flatPattern = mapping.locationToPoint(cleanseLocation);
			this.nonFlatPattern = null;
		} else {
			this.flatPattern = null;
			this.nonFlatPattern = mapping.locationToPoints(cleanseLocation);
		}

		// Create the index
		this.projectionIndex = new IntegerArrayDictionary();
	}

	/**
	 * Process the impacts of given point index and impacted contributions .
	 * <p>
	 * The result of this procedure is a set wildcard patterns to expand the scope into.
	 *
	 * @param pointIndex index of the updated points
	 * @param impactedPoints positions of the points impacted by the update
	 *
	 * @return true when the next impacted procedure can be called ; false once the processing has enough
	 */
	public boolean process(final IPointList pointIndex, TIntCollection impactedPoints) {
		if (flatPattern != null || nonFlatPattern != null) {
			// One-element array so the anonymous procedure can set a flag that the enclosing
			// method then returns.
			final boolean[] stopProcessing = new boolean[1];
			final int[] filters = expressedCoordinates;
			final int[] coordinates = new int[filters.length];
			// Reused for every point; isMatching overwrites it with the point's full coordinates
			// only when sub-cube nodes are set.
			final int[] buffer = new int[mapping.getStandardCoordinateCount()];
			impactedPoints.forEach(new TIntProcedure() {

				@Override
				public boolean execute(int pos) {
					// Transfer only expressed coordinates
					pointIndex.transferCoordinates(pos, filters, coordinates);
					// Filter based on these coords and (if activated) the sub-cube
					if (isMatching(coordinates, pointIndex, pos, buffer)) {
						addToProjectionIndex(coordinates);
						// If the location is not a range, we only
						// need the first match, then we can break.

						if (!locationIsRange) {
							stopProcessing[0] = true;
						}
					}

					// Returning false makes forEach skip the remaining positions of this list.
					return !stopProcessing[0];
				}
			});
			return !stopProcessing[0];
		} else {
			return true;
		}
	}

	/**
	 * Test if the point in the external point index identified by coordinates or pos matches the discriminator criteria
	 * and the sub-cube.
	 *
	 * @param coordinates expressed coordinates of the point
	 * @param pointIndex the external point index
	 * @param pointPos position of the point in the index
	 * @param buffer buffer receiving all the coordinates of the point
	 * @return whether the point matches
	 */
	protected boolean isMatching(final int[] coordinates, IPointList pointIndex, int pointPos, int[] buffer) {

		int[] expressedCoords = expressedCoordinates;
		int expressedCoordsLen = expressedCoords.length;
		if (locationIsFlat) {
			int[] pattern = flatPattern;
			for (int i = 0; i < expressedCoordsLen; ++i) {
				int patternCoord = pattern[expressedCoords[i]];
				if (patternCoord != -1 && patternCoord != coordinates[i]) {
					return false;
				}
			}
		} else {
			int[][] nonFlatPattern = this.nonFlatPattern;
			for (int i = 0; i < expressedCoordsLen; ++i) {
				int expectedCoord = coordinates[i];
				// Example: codes {4, 9} accept a point coordinate of 9 and reject 5; a
				// single-element array behaves like the flat case.
				int[] coords = nonFlatPattern[expressedCoords[i]];
				if (coords.length != 1) {
					boolean found = false;
					for (int j = 0; !found && j < coords.length; j++) {
						found = coords[j] == expectedCoord;
					}
					if (!found) {
						return false;
					}
				} else {
					int patternCoord = coords[0];
					if (patternCoord != -1 && patternCoord != coordinates[i]) {
						return false;
					}
				}
			}
		}

		// The sub-cube test runs only for points that passed the coordinate test, and needs all of
		// the point's coordinates.
		if (nodes != null) {
			pointIndex.transferCoordinates(pointPos, buffer);
			return evaluateSubCube(buffer);
		}

		// We're done!
		return true;
	}

	protected boolean evaluateSubCube(int[] point) {
		return SubCubeCompiler.evaluate(this.nodes, point);
	}

	/**
	 * Append the partial pattern of the given coordinates in the projection index.
	 *
	 * @param coordinates expressed coordinates of the point
	 */
	protected void addToProjectionIndex(int[] coordinates) {

		// Extract partial coordinates
		int length = wildCards.length;
		// Example: with wildCards {0, 2} and coordinates {12, 5, 40}, the partial point is {12,
		// 40}.
		int[] partialPattern = new int[length];
		for (int i = 0; i < length; ++i) {
			partialPattern[i] = coordinates[wildCards[i]];
		}

		// Append the pattern in the projection index
		projectionIndex.map(partialPattern);
	}

	/**
	 * Returns null once the result would exceed maxSize; a negative maxSize means no limit. With
	 * levels to expand, the cap is checked after each expanded location is added, so with maxSize
	 * 2 the third expanded location yields null; otherwise the count of partial points is checked
	 * before any location is built.
	 */
	public List<ILocation> complete(int maxSize) {
		int distinctPointCount = projectionIndex.size();

		IHierarchicalMapping mapping = this.mapping;
		if (analysisLevelsToExpand != null) {
			LocationExpandingIterator iterator = new LocationExpandingIterator(originalLocation, mapping, analysisLevelsToExpand, hierarchies);
			List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);
			for (int p = 0; p < distinctPointCount; ++p) {
				int[] partialPoint = projectionIndex.<int[]> read(p);
				// Rebuilds a location by filling the cleansed location's wildcard pattern with the
				// partial point's codes.
				ILocation location = new PointLocation(mapping, locationPattern, partialPoint);
				iterator.setUnderlying(location);
				while (iterator.hasNext()) {
					expandedLocations.add(iterator.next().asImmutable());
					if (maxSize < 0 || expandedLocations.size() <= maxSize) {
						continue;
					} else {
						return null;
					}
				}
			}
			return expandedLocations;
		} else {
			if (maxSize < 0 || distinctPointCount <= maxSize) {
				List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);
				for (int p = 0; p < distinctPointCount; ++p) {
					int[] partialPoint = projectionIndex.<int[]> read(p);
					ILocation location = new PointLocation(mapping, locationPattern, partialPoint);
					expandedLocations.add(location);
				}
				return expandedLocations;
			} else {
				return null;
			}
		}
	}

	/**
	 * Expands every location into one shared set and returns it, or returns null as soon as a
	 * single location expands into more than maxSize locations; the cap applies per location, not
	 * to the combined set.
	 */
	public static Set<ILocation> expandLocations(
			IHierarchicalMapping mapping,
			JustInTimePartitionedAggregateProviderTransaction.JustInTimeAggregateCollectorExpansionContext expansionContext,
			List<? extends IHierarchy> hierarchies,
			Collection<? extends ILocation> locations,
			Map<IPointList, TIntCollection> impactedContributionsPointsPerList,
			Map<IPointList, TIntCollection> impactedRemovalsPointsPerList,
			int maxSize,
			boolean printTimings) {

		long start = System.nanoTime();
		// The same sub-cube nodes from the transaction's expansion context are given to the
		// procedure of every location.
		ICompiledSubCubeNode[] nodes = expansionContext.subCubeNodes;
		Set<ILocation> results = new LocationSet();
		for (ILocation location : locations) {
			if (!expandLocation(
					mapping,
					hierarchies,
					location,
					nodes,
					impactedContributionsPointsPerList,
					impactedRemovalsPointsPerList,
					maxSize,
					printTimings,
					results)) {
				results = null;
				break;
			}
		}
		if (printTimings) {
			long elapsed = System.nanoTime() - start;
			System.out
			.println(JustInTimeExpandLocationProcedure.class.getSimpleName() + " expanded " + locations.size() + " locations into " + (results == null ? "too many" : String.valueOf(results.size())) + " locations, in " + (elapsed
					/ 1000000) + "ms.");
		}
		return results;
	}

	/**
	 * Adds the expansion of one location to results; returns false only when that expansion
	 * exceeded maxSize, in which case nothing is added.
	 */
	public static boolean expandLocation(
			IHierarchicalMapping mapping,
			List<? extends IHierarchy> hierarchies,
			ILocation location,
			ICompiledSubCubeNode[] nodes,
			Map<IPointList, TIntCollection> impactedContributionsPointsPerList,
			Map<IPointList, TIntCollection> impactedRemovalsPointsPerList,
			int maxSize,
			boolean printTimings,
			Set<ILocation> results) {

		long start = System.nanoTime();

		ILocation cleanseLocation = LocationUtil.cleanseLocation(location, mapping, true);

		// Extract all analysis levels to expand relatively to this location
		List<ILevelInfo> levelsToExpand = null;
		int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; ++h) {
			// hierarchies is offset by one relative to location hierarchy indexes.
			List<? extends ILevel> levels = hierarchies.get(h + 1).getLevels();
			for (int l = cleanseLocation.getLevelDepth(h); l < location.getLevelDepth(h); ++l) {
				// Example: cleansed depth 0 and original depth 2 first adds level 0, then returns
				// true at level 1, so nothing is added for this location.
				if (l > 0) {
					return true;
				}
				if (levelsToExpand == null) {
					levelsToExpand = new ArrayList<>();
				}
				levelsToExpand.add(levels.get(l).getLevelInfo());
			}
		}

		JustInTimeExpandLocationProcedure procedure =
				new JustInTimeExpandLocationProcedure(location, cleanseLocation, levelsToExpand, hierarchies, nodes, mapping);

		// Contributions are processed before removals; stopping in this loop does not skip the
		// removal loop, since each process call starts with a fresh stop flag.
		if (impactedContributionsPointsPerList != null) {
			for (Map.Entry<IPointList, TIntCollection> impactEntry : impactedContributionsPointsPerList.entrySet()) {
				if (!procedure.process(impactEntry.getKey(), impactEntry.getValue())) {
					break;
				}
			}
		}

		if (impactedRemovalsPointsPerList != null) {
			for (Map.Entry<IPointList, TIntCollection> impactEntry : impactedRemovalsPointsPerList.entrySet()) {
				if (!procedure.process(impactEntry.getKey(), impactEntry.getValue())) {
					break;
				}
			}
		}

		boolean contributedResult;
		List<ILocation> expansionResult = procedure.complete(maxSize);
		if (expansionResult != null) {
			results.addAll(expansionResult);
			contributedResult = (maxSize < 0 || expansionResult.size() <= maxSize);
		} else {
			contributedResult = false;
		}
		// The printed count is the size of the shared results set, which also holds locations from
		// earlier calls.
		if (printTimings) {
			long elapsed = System.nanoTime() - start;
			System.out
			.println(JustInTimeExpandLocationProcedure.class.getSimpleName() + " expanded " + location + " into " + results.size() + " locations, in " + (elapsed
					/ 1000000) + "ms.");
		}
		return contributedResult;
	}
}
