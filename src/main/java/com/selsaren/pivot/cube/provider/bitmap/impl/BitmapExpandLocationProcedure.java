package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.FastLogical;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IBitmapSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/** Class for expanding locations, and whenever possible use available bitmaps.
 *
 */
public class BitmapExpandLocationProcedure  {

	/** Hierarchical mapping */
	protected final IHierarchicalMapping mapping;
	/** hierarchies */
	protected final List<? extends IHierarchy> hierarchies;
	/** Location to expand */
	protected final ILocation originalLocation;
	/** Whether the location is a range */
	protected final boolean locationIsRange;
	/** The location pattern, used to complete the wildcards in the location */
	protected final IPointLocationPattern locationPattern;
	/** Levels to expand. They are common to all partitions.
	 * Note: if they are expressed in global point sub-space coordinates, their level depth would be 0*/
	protected final List<? extends ILevelInfo> analysisLevelsToExpand;
	/** Whether the location does not have any partial wildcard coordinates*/
	protected boolean locationIsFlat;
	/** if flat, this pattern is used for the point matching specified members */
	protected final int[] flatPattern;
	/** if non flat, this pattern is used for the point matching specified members */
	protected final int[][] nonFlatPattern;
	/** Standard coordinates of the partial wildcards in the original location */
	protected final int[] wildCards;
	/** Distinct wildcard members combination */
	protected final IntegerArrayDictionary projectionIndex;

	/** Basic constructor.
	 *
	 * @param location the get-by-key location.
	 * @param analysisLevelsToExpand the levels of the get-by-key location which are at the analysis level.
	 * They must be expressed in Std/hierarchy coordinates, but could be global coordinates if all hierarchies are involved in dynamic aggregation.
	 * @param hierarchies the hierarchies
	 * @param mapping the hierarchical mapping
	 */
	public BitmapExpandLocationProcedure(
			StandardScopeLocation location,
			final List<? extends ILevelInfo> analysisLevelsToExpand,
			final List<? extends IHierarchy> hierarchies,
			final IHierarchicalMapping mapping) {
		this.originalLocation = location.getUnderlyingLocation();
		this.analysisLevelsToExpand = analysisLevelsToExpand;
		this.hierarchies = hierarchies;
		this.mapping = mapping;
		this.locationIsRange = location.getCleansedLocation().isRange();
		this.locationPattern = location.getPattern();
		this.flatPattern = location.getFlatStandardPoint();
		this.nonFlatPattern = location.getNonFlatStandardPoint();
		// A null non-flat pattern marks the location as flat, and the flat pattern is then the one
		// matched.
		this.locationIsFlat = this.nonFlatPattern == null;
		this.wildCards = location.getWildcards();
		// Collects the wildcard coordinate combinations matched across every provider passed to
		// process; complete() reads it afterwards.
		this.projectionIndex = new IntegerArrayDictionary();
	}

	/**
	 * Match impacted points
	 * @param base base provider
	 * @param impactedPoints holder of the impacted points and subcube nodes
	 * @return false to stop computation
	 */
	public boolean process(
			final BitmapAggregateProviderBase base,
			BitmapsHolder impactedPoints) {

		// With neither pattern nothing can match, and false makes expandLocation skip all
		// remaining providers.
		if((flatPattern == null && nonFlatPattern == null)) {
			return false;
		}

		QFSBitmap pointsToMatch = (QFSBitmap) impactedPoints.mergedImpactedPointsBitmaps;

		// Nothing impacted in this provider; true lets the caller go on to the next one.
		if(pointsToMatch == null || pointsToMatch.isEmpty()) {
			return true;
		} else {
			final IBitmapSubCubeFilterNode[] subCubeNodes = impactedPoints.subCubeNodes;

			if(subCubeNodes == null || subCubeNodes.length == 0) {
				return processNoSubcubes(base, pointsToMatch);
			} else {
				// Local, up-to-date subcube conditions as bitmaps
				IBitmap[] subCubeFilters = getCachedSubcubeFilters(base.bitmapIndex, subCubeNodes);

				// Null means at least one node has no cached filter, so the nodes are evaluated
				// point by point instead.
				if(subCubeFilters != null) {
					// The subcube cache is up-to-date for all subcube nodes, we can take the fast path
					return processWithCachedSubcubes(base, pointsToMatch, subCubeFilters);
				} else {
					return processWithSubcubes(base, pointsToMatch, subCubeNodes);
				}
			}
		}
	}

	/**
	 * Retrieve an up-to-date array of subcube filters as bitmaps, based on the cached filters of the subcube conditions.
	 * @return null if any of the cached filters is either null, or out of data
	 */
	protected IBitmap[] getCachedSubcubeFilters(IBitmapIndex bitmapIndex, IBitmapSubCubeFilterNode[] subCubeNodes) {
		// Allocated only when a non-null node appears; if every node is null, an empty array is
		// returned and only the impacted points filter the match.
		IBitmap[] result = null;
		int resultSize = 0;

		for(int i = 0, len = subCubeNodes.length; i < len; ++i) {
			IBitmapSubCubeFilterNode node = subCubeNodes[i];

			if(node != null) {
				IBitmap filter = node.getCachedFilter(bitmapIndex);

				if(filter == null) {
					// Bad case!
					return null;
				}

				if(result == null) {
					result = new IBitmap[len];
				}

				result[resultSize++] = filter;
			}
			// else No filtering
		}

		if(result == null) {
			// No node filters anything
			return new IBitmap[0];
		}

		// Trims the slots left by null nodes, e.g. 3 nodes with one null give a 3-slot array
		// holding 2 filters, copied to length 2.
		return result.length == resultSize ? result : Arrays.copyOf(result, resultSize);
	}

	/** Match the location pattern against impacted points, and project. */
	protected boolean processNoSubcubes(BitmapAggregateProviderBase base, IBitmap impactedPoints) {
		MatchProcedure proc = new MatchProcedure(base);

		// The index is read under the read lock for the whole match; unlocking in finally releases
		// it even if the procedure throws.
		Lock lock = base.bitmapIndexLock.readLock();
		lock.lock();

		try {
			if (this.nonFlatPattern != null) {
				base.bitmapIndex.matchProcedure(this.nonFlatPattern, proc, new IBitmap[] { impactedPoints });
			} else {
				base.bitmapIndex.matchProcedure(this.flatPattern, proc, new IBitmap[] { impactedPoints });
			}
		} finally {
			lock.unlock();
		}

		// MatchProcedure raises stopProcessing after the first match of a non-range location, and
		// false then stops the caller's provider loop.
		return !proc.stopProcessing;
	}

	/** Alternative plan, running conditions on GetByKey impacted points. It allows to reject the task early. */
	protected boolean processWithSubcubes(BitmapAggregateProviderBase base, IBitmap impactedPoints, IBitmapSubCubeFilterNode[] subCubeNodes) {
		// Requires the provider's index to be a QFSBitmapIndex, and its match bitmaps to be
		// QFSBitmap arrays.
		QFSBitmapIndex bitmapIndex = (QFSBitmapIndex) base.bitmapIndex;

		Lock lock = base.bitmapIndexLock.readLock();
		lock.lock();

		try {
			QFSBitmap[] filters;
			if (this.nonFlatPattern != null) {
				filters = (QFSBitmap[]) bitmapIndex.computeMatchBitmaps(this.nonFlatPattern, new IBitmap[] { impactedPoints });
			} else {
				filters = (QFSBitmap[]) bitmapIndex.computeMatchBitmaps(this.flatPattern, new IBitmap[] { impactedPoints });
			}

			// Nothing to match, continue with the next provider
			if(filters == null) {
				return true;
			}
			// Cheap probe: stops at the first point accepted by every subcube node, so the subcube
			// bitmaps are only built when something can match.
			FirstMatchProcedure conditionProcedure = new FirstMatchProcedure(base, subCubeNodes);
			FastLogical.and(conditionProcedure, filters);
			if (!conditionProcedure.matchFound) {
				// No point passes the subcubes; nothing is projected and the next provider is
				// still processed.
				return true;
			} else {
				final IBitmap[] subcubesFilters = base.subCubeFilters(subCubeNodes, bitmapIndex);
				// Append the subcube filters to the base filter array
				final int numInitialFilters = filters.length;
				// The match bitmaps come first and the subcube filters after them; each subcube
				// filter must be a QFSBitmap for the cast below.
				filters = Arrays.copyOf(filters,numInitialFilters + subcubesFilters.length);
				for (
						int i = 0, len = subcubesFilters.length;
						i < len;
						++i) {
					filters[numInitialFilters + i] = (QFSBitmap) subcubesFilters[i];
				}
				MatchProcedure proc =  new MatchProcedure(base);
				FastLogical.and(proc, filters);
				return !proc.stopProcessing;
			}
		} finally {
			lock.unlock();
		}
	}
	
	/** Match the location pattern against impacted points, filtered by the cached subcube bitmaps, and project. */
	protected boolean processWithCachedSubcubes(BitmapAggregateProviderBase base, IBitmap impactedPoints, IBitmap[] subCubeFilters) {
		// Append the impacted points to the subcube filter array
		IBitmap[] filters = Arrays.copyOf(subCubeFilters, subCubeFilters.length + 1);
		// The impacted points go in the last slot, e.g. 2 cached filters give a 3-entry array.
		filters[filters.length - 1] = impactedPoints;

		MatchProcedure proc = new MatchProcedure(base);
		Lock lock = base.bitmapIndexLock.readLock();
		lock.lock();

		try {
			if (nonFlatPattern != null) {
				base.bitmapIndex.matchProcedure(nonFlatPattern, proc, filters);
			} else {
				base.bitmapIndex.matchProcedure(flatPattern, proc, filters);
			}
		} finally {
			lock.unlock();
		}

		return !proc.stopProcessing;
	}
	
	/**
	 * Very simple procedure searching the bitmap index for a match.
	 *
	 *
	 */
	protected class FirstMatchProcedure implements IMatchProcedure {

		protected final BitmapAggregateProviderBase base;

		/** Subcube filter nodes; a null entry means no filtering */
		protected final IBitmapSubCubeFilterNode[] subCubeFilterNodes;

		/** Buffer for the coordinates of the current point.*/
		protected final int[] pointBuffer = new int[mapping.getStandardCoordinateCount()];
		/** Whether a match has been found */
		protected boolean matchFound = false;

		public FirstMatchProcedure(BitmapAggregateProviderBase base, IBitmapSubCubeFilterNode[] subCubeFilterNodes) {
			this.base = base;
			this.subCubeFilterNodes = subCubeFilterNodes;
		}

		@Override
		public boolean match(long row) {
			// The buffer is reused on every row, so one instance must not be matched from several
			// threads at once.
			int[] point = pointBuffer;
			base.pointIndex.transferCoordinates((int) row, point);

			if (!evaluateSubcubes(point)) {
				// True keeps iterating; false stops at the first accepted point.
				return true;
			} else {
				matchFound = true;
				return false;
			}
		}

		/** Evaluates the subcubes on the leaf point */
		protected boolean evaluateSubcubes(int[] point) {
			for (
					int nodeIdx = 0, numNodes = subCubeFilterNodes.length;
					nodeIdx < numNodes;
					++nodeIdx
					) {
				IBitmapSubCubeFilterNode node = subCubeFilterNodes[nodeIdx];
				// A null node imposes no condition; a point passes only if every non-null node
				// accepts it.
				if(node != null) {
					if (!node.evaluate(point)) {
						return false;
					}
				}
			}
			return true;
		}
	};

	/**
	 * Side-effect projecting {@link IMatchProcedure}
	 *
	 *
	 */
	protected class MatchProcedure implements IMatchProcedure {

		protected final BitmapAggregateProviderBase base;
		protected boolean stopProcessing = false;

		public MatchProcedure(BitmapAggregateProviderBase base) {
			this.base = base;
		}

		@Override
		public boolean match(long row) {
			final int[] wc = wildCards;
			final int[] wcCoordinates = new int[wc.length];
			// Only the wildcard coordinates are copied, in the order of wildCards, e.g. wildCards
			// {2, 5} yield a 2-element key.
			base.pointIndex.transferCoordinates((int) row, wc, wcCoordinates);
			// A combination already seen adds no entry, so the dictionary size counts distinct
			// combinations.
			projectionIndex.map(wcCoordinates);
			// A non-range location needs one match only; stopping here also ends the remaining
			// providers.
			if(!locationIsRange) {
				stopProcessing = true;
			}

			return !this.stopProcessing;
		}

	}

	/**
	 * Complete the location expansion with each distinct combination of partial wildcard coordinates as a flat location.
	 * If {@link #analysisLevelsToExpand} is not defined, just returns the collected, projected points as flat locations.
	 * Otherwise, replaces parent members in the location with analysis level members and collects an immutable copy.
	 *
	 * @return Result location list, or null if the limit is reached.
	 */
	public List<ILocation> complete(int maxSize) {
		int distinctPointCount = this.projectionIndex.size();
		
		// No match in any provider gives an empty list, not null, so the caller still counts it as
		// a success.
		if (distinctPointCount == 0) {
			return Collections.emptyList();
		} else {
			final IHierarchicalMapping mapping = this.mapping;

			// Without a pattern the original location is returned as soon as anything matched,
			// without checking maxSize.
			if(this.locationPattern == null) {
				// Location already complete, return it
				return Collections.singletonList(this.originalLocation);
			} else if (this.analysisLevelsToExpand == null) {
				// Easy case, complete the location's wildcard coordinates with the constant partial coordinates of the partial pattern
				if (maxSize >= 0 && distinctPointCount > maxSize) {
					// Null signals the limit; a negative maxSize means no limit, e.g. maxSize 10
					// with 11 combinations gives null.
					return null;
				} else {
					// If there is only one point, we could simply return a singleton list with one, complete location.
					// We construct a list of several complete locations instead.
					final List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);
					for (int p = 0; p < distinctPointCount; ++p) {
						final int[] partialPoint = (int[]) this.projectionIndex.read(p);
						expandedLocations.add(this.locationPattern.generate(partialPoint));
					}

					return expandedLocations;
				}
			} else {
				// Complete result location by replacing any parent of analysis members by analysis members.
				int sliceSize = this.projectionIndex.size();

				// One iterator is built and rebound to each generated location.
				final LocationExpandingIterator iterator = new LocationExpandingIterator(
						this.originalLocation,
						mapping,
						this.analysisLevelsToExpand,
						this.hierarchies
				);

				final List<ILocation> expandedLocations = new ArrayList<>(sliceSize);

				for (int p = 0; p < sliceSize; ++p) {
					// Complete the location's wildcard coordinates with the constant partial coordinates
					final int[] partialPoint = (int[]) this.projectionIndex.read(p);
					final ILocation location = this.locationPattern.generate(partialPoint);

					// Replace parent levels by children levels
					iterator.setUnderlying(location);

					while (iterator.hasNext()) {
						// Collect a copy of each leaf (= analysis level) location.
						expandedLocations.add(iterator.next().asImmutable());

						// Checked after each added location, so expansion stops as soon as the
						// limit is passed.
						if (maxSize >= 0 && expandedLocations.size() > maxSize) {
							return null;
						}
					}
				}

				return expandedLocations;
			}
		}
	}

	// Convenience methods

	/** See {@link #expandLocations(IHierarchicalMapping, List, Collection, Map, int, boolean)} */
	public static boolean expandLocation(
			final IHierarchicalMapping mapping,
			final List<? extends IHierarchy> hierarchies,
			final ILocation location,
			final Map<BitmapAggregateProviderBase, BitmapsHolder> impactedPointsPerList,
			final int maxSize,
			final boolean printTimings,
			Set<ILocation> results) {
		final long start = System.nanoTime();

		StandardScopeLocation scopeLoc = StandardScopeLocation.asStandardScope(location, mapping);
		List<ILevelInfo> levelsToExpand = null;
		final ILocation cleansedLocation = scopeLoc.getCleansedLocation();
		final int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; ++h) {
			// Hierarchy h of the location is read at index h + 1 of hierarchies, so the list
			// carries one leading entry not covered by the location.
			final List<? extends ILevel> levels = hierarchies.get(h + 1).getLevels();
			for (
					int l = cleansedLocation.getLevelDepth(h);
					l < location.getLevelDepth(h);
					++l) {
				if(l > 0) {
					return true; // FIXME handle this case
				}
				if(levelsToExpand == null) {
					levelsToExpand = new ArrayList<>();
				}
				// Levels between the cleansed depth and the requested depth are the ones to
				// expand.
				levelsToExpand.add(levels.get(l).getLevelInfo());
			}
		}

		BitmapExpandLocationProcedure procedure =
				new BitmapExpandLocationProcedure(scopeLoc, levelsToExpand, hierarchies, mapping);

		for(Map.Entry<BitmapAggregateProviderBase, BitmapsHolder> impactEntry: impactedPointsPerList.entrySet()) {
			// False only means later providers add nothing; what was projected so far is still
			// completed.
			if (!procedure.process(impactEntry.getKey(), impactEntry.getValue())) {
				// No need to process the remaining providers
				break;
			}
		}

		List<ILocation> expansionResult = procedure.complete(maxSize);
		final boolean contributedResult;
		if (expansionResult != null) {
			results.addAll(expansionResult);
			// The result is complete only if it stays within the size limit
			contributedResult = maxSize < 0 || expansionResult.size() <= maxSize;
		} else {
			// Null from complete means the limit was passed; nothing is added, and false makes
			// expandLocations discard every result.
			contributedResult = false;
		}

		if (printTimings) {
			final long elapsed = System.nanoTime() - start;
			// Counts the whole shared result set, including locations expanded earlier.
			System.out.println(BitmapExpandLocationProcedure.class.getSimpleName() + " expanded " + location + " into " + results.size() + " locations, in " + elapsed / 1_000_000 + "ms.");
		}

		return contributedResult;
	}

	/** Expands all the given locations; returns null as soon as one of them cannot be fully expanded within the limit. */
	public static Set<ILocation> expandLocations(
			final IHierarchicalMapping mapping,
			final List<? extends IHierarchy> hierarchies,
			final Collection<? extends ILocation> locations,
			final Map<BitmapAggregateProviderBase, BitmapsHolder> impactedPointsPerList,
			final int maxSize,
			final boolean printTimings) {
		final long start = System.nanoTime();
		Set<ILocation> results = new LocationSet();

		for(ILocation location : locations) {
			if (!expandLocation(mapping, hierarchies, location, impactedPointsPerList, maxSize, printTimings, results)) {
				// The first location over the limit nulls the result and the remaining locations
				// are not expanded.
				results = null;
				break;
			}
		}

		if (printTimings) {
			final long elapsed = System.nanoTime() - start;
			System.out.println(BitmapExpandLocationProcedure.class.getSimpleName() + " expanded " + locations.size() + " locations into " + (results == null ? "too many" : String.valueOf(results.size())) + " locations, in " + elapsed / 1_000_000 + "ms.");
		}

		return results;
	}
}
