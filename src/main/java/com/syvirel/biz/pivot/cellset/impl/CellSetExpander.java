package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.TupleDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetExpander;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.cube.provider.impl.HierarchicalMapping;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link ICellSetExpander} implementation; see {@link ICellSetExpander} for more details.
 */
public class CellSetExpander implements ICellSetExpander {

	/** Default property object for none existing level members */
	static final Object UNDEFINED_PROPERTY = new Object();

	/** The underlying cellSet */
	protected final ICellSet cellSet;

	/** The mapping of the coordinates within locations, with their dictionaries */
	protected final IHierarchicalMapping hierarchicalMapping;

	/** The indexes of the hierarchies that can be expanded */
	protected final Set<Integer> availableHierarchiesIndexes = new HashSet<>();

	/** The bitmap index used to optimize the expand method */
	protected final IBitmapIndex bitmapIndex;

	/** The index map from bitmap rows to cell set locations */
	protected final ColumnInteger rowIds = new ColumnInteger(128, true);

	public CellSetExpander(ICellSet cellSet, final List<? extends IHierarchy> hierarchies) {
		this.cellSet = cellSet;

		this.hierarchicalMapping = new HierarchicalMapping(hierarchies);

		this.bitmapIndex = new QFSBitmapIndex(hierarchicalMapping.getCoordinateCount());

		// add a key in dictionaries to represent coordinates that do not refer to any level (more low level than the location)
		for (int i = 0; i < hierarchicalMapping.getCoordinateCount(); ++i) {
			// UNDEFINED_PROPERTY is mapped up front so buildPattern's getPosition lookups of it
			// never return -1, even before any location is indexed.
			hierarchicalMapping.mapInDictionary(i, UNDEFINED_PROPERTY);
		}

		int size = hierarchies.size();
		// Starting at 1 skips the first hierarchy. Ordinal minus one is the position within
		// locations, so ordinal 0 gives -1 and is skipped.
		for (int i = 1; i < size; i++) {
			final int hierIndex = hierarchies.get(i).getOrdinal() - 1; // index of the hierarchy within locations
			if (hierIndex >= 0) { // "measures" hierarchy is not included
				availableHierarchiesIndexes.add(hierIndex);
			}
		}

		// index the cellset
		cellSet.forEachLocation(new ILocationProcedure() {

			@Override
			public boolean execute(ILocation location, int rowId) {
				// Bitmap rows follow the cell set's location order; rowIds records which cell set
				// row each bitmap row came from.
				index(location, rowId);
				return true;
			}

		});
	}

	public Set<ILocation> expandLocations(Collection<ILocation> locations) {
		// A set is used because several input locations may expand to the same location.
		final Set<ILocation> results = new HashSet<>();

		for (ILocation location : locations) {
			expandLocation(location, results);
		}

		return results;
	}

	/**
	 * Expands the given {@link ILocation location} and put the expanded set in the given {@link Collection set} of results
	 *
	 * @param locationToExpand the location to expand
	 * @param results the collection receiving the expanded locations
	 * @throws QuartetRuntimeException if the location contains coordinates from a not indexed hierarchy
	 */
	protected void expandLocation(final ILocation locationToExpand, Collection<ILocation> results) {
		checkLocationToExpand(locationToExpand);

		// convert location to bit buffer
		final Pattern pattern = buildPattern(locationToExpand);
	
		// A member absent from the dictionaries cannot match any indexed location, so nothing is
		// added.
		if (pattern == null) {
			return;
		}
		
		final ILocationPattern locationPattern = locationToExpand.createWildCardPattern();

		// The dictionary removes duplicate keys, so each wildcard combination generates one
		// location.
		final IWritableDictionary<Object[]> keys = (IWritableDictionary) new TupleDictionary();

		bitmapIndex.matchProcedure(pattern.pattern, new IMatchProcedure() {

			@Override
			public boolean match(long row) {
				// This translates the bitmap row to the cell set row.
				final int rowId = rowIds.readInt((int) row);
				final ILocation matchedLocation = cellSet.getLocation(rowId);
				final Object[] key = locationPattern.extractValues(matchedLocation);
				keys.map(key);
				return true;
			}

		}, pattern.filters);
		
        final int size = keys.size();

        for (int i = 0; i < size; ++i)
        {
            final Object[] key = (Object[]) keys.read(i);
            results.add(locationPattern.generate(key));
        }
	}

	/**
	 * Index the new location
	 *
	 * @param location the location to index
	 * @param rowId the location's rowId of the underlying cellSet
	 */
	protected void index(ILocation location, int rowId) {
		// This runs before append, while size() is still the new row's index, so rowIds at k holds
		// the cell set row of bitmap row k.
		rowIds.ensureCapacity(bitmapIndex.size() + 1);
		rowIds.addInt(bitmapIndex.size(), rowId);

		final int[] tuple = buildTuple(location);

		bitmapIndex.append(tuple);
	}

	/**
	 * Put the given {@link ILocation location} in a tuple that contains location's the dictionaries position object.
	 * <ul>
	 * <li>If a location's coordinate is null, or its hierarchy is not started, it is stored as <code>-1</code>,
	 * <li>
	 * If a coordinate is undefined -i.e. a sub-level of the level which refers to the location's coordinate-, it is mapped on the
	 * dictionary using the reference {@link #UNDEFINED_PROPERTY} object.
	 * </ul>
	 *
	 * @param location the location to convert
	 * @return the tuple that contains the location's dictionaries coordinates
	 */
	protected int[] buildTuple(ILocation location) {
		final int[] tuple = new int[hierarchicalMapping.getCoordinateCount()];

		for (int i = 0; i < hierarchicalMapping.getCoordinateCount(); ++i) {
			// The hierarchy index is derived the same way as in the constructor: ordinal minus
			// one.
			final int hierIdx = hierarchicalMapping.getHierarchy(hierarchicalMapping.getHierarchyIndex(i)).getOrdinal() - 1;
			final int lvlIdx = hierarchicalMapping.getLevelIndex(i);
			final int lvlDepth = location.getLevelDepth(hierIdx);

			if (lvlDepth == 0) { // level does not refer to any hierarchy (not started yet), put null
				tuple[i] = -1;
			} else if (lvlIdx < lvlDepth) { // level is defined, map level's coordinate
				final Object coordinate = location.getCoordinate(hierIdx, lvlIdx);
				if (coordinate != null) {
					// map coordinate (may be a range)
					tuple[i] = hierarchicalMapping.mapInDictionary(i, coordinate);
				} else {
					tuple[i] = -1;
				}
			} else { // level is not defined
				// used for wildcards patterns (i.e. non indexed locations)
				tuple[i] = hierarchicalMapping.mapInDictionary(i, UNDEFINED_PROPERTY);
			}
		}

		return tuple;
	}

	/**
	 * Checks whether or not the given location has a depth level greater than zero and is part of the available hierarchies.
	 *
	 * @param locationToExpand the location to check
	 * @throws QuartetRuntimeException if the location has a level depth greater than zero AND contains coordinates from a not indexed
	 *             hierarchy
	 */
	protected void checkLocationToExpand(ILocation locationToExpand) throws QuartetRuntimeException {
		for (int i = 0; i < locationToExpand.getHierarchyCount(); ++i) {
			// Hierarchies at depth 0 are allowed even if they are not indexed.
			if (locationToExpand.getLevelDepth(i) > 0 && !availableHierarchiesIndexes.contains(i)) {
				throw new QuartetRuntimeException("The hierarchy of index " + i
						+ " is not indexed into the CellSetExpander. You cannot expand the location: " + locationToExpand);
			}
		}
	}

	/**
	 * Builds a pattern that corresponds to the given location
	 *
	 * @param location the location to convert
	 * @return the pattern matching the location, or null if one of its members is not indexed
	 */
	protected Pattern buildPattern(ILocation location) {
		int[] tuple = new int[hierarchicalMapping.getCoordinateCount()];

		int[] filterPattern = new int[hierarchicalMapping.getCoordinateCount()];
		// Only one coordinate of this array is set at a time, and it is reset to -1 right after
		// the lookup below.
		Arrays.fill(filterPattern, -1); // set all coordinates to null
		
		List<IBitmap> filters = null;

		for (int i = 0; i < hierarchicalMapping.getCoordinateCount(); ++i) {
			final int hierIdx = hierarchicalMapping.getHierarchy(hierarchicalMapping.getHierarchyIndex(i)).getOrdinal() - 1;
			final int lvlIdx = hierarchicalMapping.getLevelIndex(i);
			final int lvlDepth = location.getLevelDepth(hierIdx);

			if (lvlDepth == 0) { // level does not refer to any hierarchy (not started yet), put null
				tuple[i] = -1;
			} else if (lvlIdx < lvlDepth) { // level is defined, map level's coordinate
				final Object coordinate = location.getCoordinate(hierIdx, lvlIdx);
				if (coordinate != null) {
					// buildTuple maps a range as a single dictionary value, so a collection here
					// has no matching entry to look up.
					if (coordinate instanceof Collection) {
						throw new QuartetRuntimeException("The cellSetExpander is not able to expand range of type collection. Location: " + location);
					}
					// getPosition does not add the member, unlike mapInDictionary in buildTuple.
					int position = hierarchicalMapping.getDictionaries()[i].getPosition(coordinate);
					// check if the member exists
					if (position == -1) {
						return null;
					}
					tuple[i] = position;
				} else { // level refers to null coordinate
					tuple[i] = -1;
					
					// read the bitmap of the locations where this level is undefined
					filterPattern[i] = hierarchicalMapping.getDictionaries()[i].getPosition(UNDEFINED_PROPERTY);
					IBitmap undefBitmap = bitmapIndex.matchBitmap(filterPattern);
					filterPattern[i] = -1;
					
					if (undefBitmap != null) { // some indexed locations do not define this level
						// Complemented over the indexed rows, the bitmap holds the rows that do
						// define this level.
						undefBitmap.not(bitmapIndex.size());
						
						if(filters == null) {
							filters = new ArrayList<>(hierarchicalMapping.getCoordinateCount());
						}
						filters.add(undefBitmap);
					}
				}
			} else { // level is not defined
				// A level below the location's depth matches only rows where that level is also
				// undefined.
				tuple[i] = hierarchicalMapping.getDictionaries()[i].getPosition(UNDEFINED_PROPERTY);
			}
		}
		
		// With no filters, an empty array is passed instead of null.
		return new Pattern(tuple, filters == null ? new IBitmap[0] : filters.toArray(new IBitmap[filters.size()]));
	}
	
	protected static class Pattern {
		
		/** encoded pattern */
		public final int[] pattern;
		
		/** filters to remove some locations from matched locations */
		public final IBitmap[] filters;
		
		private Pattern(final int[] pattern, final IBitmap[] filters) {
			super();
			this.pattern = pattern;
			this.filters = filters;
		}
	}

}
