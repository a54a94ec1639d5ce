package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.ABitmapIndex;
import com.selsaren.bitmap.impl.FastLogical;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.index.impl.Bits;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * A RangeLocationPlan allows, given a certain set of scope locations,
 * to retrieve the set of stored locations whose scope covers a specified
 * scope location.
 * In other words, if this index contains scope locations A and B,
 * and that A and B contribute to location L, then for any location S
 * that covers L, the coverage bitmap for S will contain both A and B.
 * Where a contributing location could be found also by a regular LocationComparator,
 * done by the TM, it would be found more efficiently by this index,
 * and for non contributing locations by the TM, this index would return Null,
 * whereas the TM would have to test coverage on all RangeLocations.
 */
public class RangeLocationPlan {

    /**
     * Logs at fine level only, when a scope is rejected for an empty collection or an unknown
     * coordinate value.
     */
    private final static Logger LOGGER = Logger.getLogger(RangeLocationPlan.class.getName());

    /** The size of all columns created during location creation. */
    public static final int DEFAULT_CHUNK_SIZE = 1 << 8;

    /** The maximum number of locations that such an index can contain. */
    protected final int maxSize;

    /** A dictionary of locations. */
    protected final IWritableDictionary<ILocation> locations =  new Dictionary<ILocation>();

    /**
     * The scope locations, as stored in the index.
     * A location ID can then be used to retrive a location from this column.
     */
    protected final IColumn<IScopeLocation> scopeLocations = (IColumn) new ChunkedColumn(DEFAULT_CHUNK_SIZE, true, null);

    /**
     * Bitmap index used to retrieve covering locations ids.
     */
    protected final RangeLocationPlanBitmapIndex index;

    /**
     * The bitmaps representing the rows expressed for each number of coordinates.
     */
    protected final List<QFSBitmap> expressedCoordinatesIdx = new ArrayList<>();

    /**
     * Builds an instance.
     * @param mapping the hierarchical mapping underlying locations added to this instance.
     */
    public RangeLocationPlan(IHierarchicalMapping mapping) {
        // With Integer.MAX_VALUE as the limit, the size check in contribute never rejects a
        // location.
        this(mapping, Integer.MAX_VALUE);
    }

    /**
     * Builds an instance, setting maximum number of locations it can contain.
     * @param mapping the hierarchical mapping underlying locations added to this instance.
     * @param limit the maximum number of elements in this instance.
     */
    public RangeLocationPlan(IHierarchicalMapping mapping, int limit) {
        // The index has one level per mapped coordinate. Every point read by append and
        // populateFiltersForLocation must have at least that many entries.
        this.index =  createBitmapIndex(mapping);
        this.maxSize = limit;
    }


	/**
	 * Creates the bitmap index used by this plan.
	 * @param mapping the hierarchical mapping giving the number of coordinates to index.
	 * @return a new bitmap index with one level per coordinate.
	 */
	protected RangeLocationPlanBitmapIndex createBitmapIndex(IHierarchicalMapping mapping) {
		return new RangeLocationPlanBitmapIndex(mapping.getCoordinateCount());
	}

	/**
	 * Checks that every coordinate of a IScopeLocation is known by its underlying mapping.
	 *
	 * @param scope real location scope to test
	 * @return true if all scope coordinates are mapped, false otherwise
	 */
	protected boolean ensureMappedCoordinates(IScopeLocation scope) {
		// A scope without a point cannot be placed in the index, so it is neither contributed nor
		// looked up.
		int[] point = scope.getPoint(); // TODO : Computing point will be heavy if creating a filter for every existing scope.

		if(point == null) {
			return false;
		}

		IHierarchicalMapping mapping = scope.getHierarchicalMapping();
		int[] rangeCoords = scope.getWildcards();
		int numRangeCoords = rangeCoords.length;
		for(int i = 0; i < numRangeCoords; i++){
			int m = rangeCoords[i];
			int hierarchy = mapping.getHierarchyIndex(m);
			int level = mapping.getLevelIndex(m);
			// Mapping hierarchy indexes are one more than location hierarchy indexes, hence the
			// minus one; cleanseLocation uses the same offset with h+1.
			Object coord = scope.getCoordinate(hierarchy - 1, level);

			// A null coordinate is a wildcard and needs no check. Any other range coordinate must
			// be a Collection, or the cast throws.
			if(coord != null){
				Collection<?> collectionCoord = (Collection<?>) coord;

				// An empty collection could never be matched, so the scope is rejected instead of
				// being indexed.
				if(collectionCoord.isEmpty() ) {
					LOGGER.fine("Empty collection coordinate " + (" for level " + mapping.getLevelInfo(m) + " in location " + scope));
					return false; // empty collection coordinate
                }

				IDictionary<Object> dic = mapping.getDictionaries()[m];

				for(Object c : collectionCoord) {
					int coordVal = dic.getPosition(c);
					// A negative dictionary position means the value is unknown. Rejecting it here
					// keeps append and populateFiltersForLocation from throwing
					// QuartetRuntimeException on the same value.
					if (coordVal < 0) {
						LOGGER.fine("Unkown coordinate " + (c + " for level " + mapping.getLevelInfo(m) + " in location " + scope));
						return false; // unknown coordinate in mapping
                    }
				}
			}
		}

		return true;
	}

	/**
	 * Unsets coordinates of hierarchies in location that do not expose any value for performance reason.
	 * Only constraint to apply to location is ALL selection for hierarchy with HasAll.
	 *
	 * @return the cleansed location to identify this scope
	 */
	protected ILocation cleanseLocation(IScopeLocation scope) {
		ILocation location = scope.getCleansedLocation();
		IHierarchicalMapping mapping = scope.getHierarchicalMapping();

		Object[][] arrayLocation = null ;

		int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; h++) {
			// A hierarchy left at depth 0 that has an All member is replaced by the All path.
			// Scopes differing only in this way then map to the same dictionary key.
			if(location.getLevelDepth(h) == 0 && mapping.hierarchyHasAll(h+1)) {
				// The location is copied lazily, only when a hierarchy changes; otherwise the
				// cleansed location is returned as is.
				if(arrayLocation==null) {
					arrayLocation = location.arrayCopy();
                }
				arrayLocation[h] = LocationUtil.ALLMEMBER_PATH;
			}
		}

		return arrayLocation==null?location:new Location(arrayLocation);
	}

    /**
     * Adds the scope to this index.
     * @param location the location to add.
     * @return true if the location has been added successfully, or was already existing.
     * 		   false if the location cannot be added to this index.
     */
    public boolean contribute(IScopeLocation location) {

        // The dictionary hands out ids in order, so a new entry gets id prevSize. That is why
        // locId < prevSize below means the location was already present.
        int prevSize = locations.size();

        // The limit is checked before mapping, so the dictionary never grows past maxSize.
        if(prevSize >= maxSize) {
            return false;
        }

        if(!ensureMappedCoordinates(location)){
        	return false;
        }

        // The dictionary id is also the row in scopeLocations and the bit set by append. append
        // uses its own row count, so the two stay aligned only while each new dictionary entry is
        // appended exactly once.
        int locId = locations.map(cleanseLocation(location));

        if (locId < prevSize) {
            // We already contain these locations.
            return true;
        }

        scopeLocations.ensureCapacity(locId+1);
        // Only the first scope seen for a cleansed location is stored; later duplicates return
        // true above without being written.
        scopeLocations.write(locId, location);

        long res = index.append(location);

        if(res == -1) {
            // Give up!
            return false;
        }

        // res packs the expressed and wildcard counts; only the expressed count is kept, to file
        // this row by the number of coordinates it expresses.
        int numExpressedCoords = Bits.unpack1(res);

        getOrCreateExpressedCoordinatesBitmap(numExpressedCoords).set(locId);

        return true;
    }

    /**
     * Returns the coverage bitmap of this index for a specified scope location.
     * The coverage bitmap contains the position of the contributing location scopes
     * whose scope covers the specified location.
     * <p>
     * This operation is thread safe.
     *
     * @param location the scope location whose coverage we're interested in.
     * @return the bitmap containing the location ids of the locations whose scope covers the specified location.
     */
    protected QFSBitmap getCoveringLocationsBitmap(IScopeLocation location){

        if(!ensureMappedCoordinates(location)) {
            return null;
        }

        // Only a location previously contributed, after the same cleansing, can be looked up.
        int locId = locations.getPosition(cleanseLocation(location));

        if (locId < 0) {
            return null;
        }

        // The first filter excludes locId itself, so a location never appears among its own
        // covering locations.
        List<Filter> filters = index.createFiltersForLocation(location, locId);

        if(filters == null || filters.isEmpty()){
        	return null;
        }

        List<QFSBitmap> bitmapFilters = new ArrayList<QFSBitmap>(filters.size());
        for(Filter f : filters) {
            // Levels where the queried point is -1 are never filtered, so a candidate fixing a
            // value there passes every filter. Requiring the candidate to express exactly
            // f.numExpressed coordinates removes it.
            QFSBitmap coordsBitmap = getExpressedCoordinatesBitmap(f.numExpressed);
            if(coordsBitmap != null && !coordsBitmap.isEmpty()) {
                QFSBitmap bitmap = f.filter.and(coordsBitmap);
                if(!bitmap.isEmpty()){
                    bitmapFilters.add(bitmap);
                }
            }
        }


        // When no filter matched, the result is an empty bitmap rather than null.
        return FastLogical.or(bitmapFilters);
    }



    /**
     * Returns a read-only list of the scope locations that contain <--strictly-->
     * the specirfied scope location.
     * @param location the scope location of which we want a list of parents.
     * @return the read-only list iof scope locations that contain this one.
     */
    public List<? extends IScopeLocation> getCoveringLocations(IScopeLocation location) {

        QFSBitmap coveringLocationsBitmap = getCoveringLocationsBitmap(location);

        if (coveringLocationsBitmap == null) {
            return Collections.emptyList();
        }

        CollectAllLocationsProcedure proc = new CollectAllLocationsProcedure(scopeLocations);

        coveringLocationsBitmap.forEachBit(proc);

        // The list of the scope locations retrieved by iterating over the set bits in the index of
        // the location.
        return proc.resultLocations;
    }

    /**
     * Returns a read-only list of closest scope locations that cover the specified location.
     *
     * @param location A scope location.
     *
     * @return The list of scope locations that contain it "strictly" and which have the lowest
     * number of wildcards.
     */
	public List<? extends IScopeLocation> getNearestCoveringLocations(IScopeLocation location) {

		QFSBitmap coveringLocationsBitmap = getCoveringLocationsBitmap(location);

		if (coveringLocationsBitmap == null) {
			return Collections.emptyList();
		}

		CollectNearestLocationsProcedure proc = new CollectNearestLocationsProcedure(scopeLocations);

		coveringLocationsBitmap.forEachBit(proc);

		return proc.resultLocations;
	}

	/**
	 * Procedure collecting the locations in the selected bits, based on a set of existing locations.
	 *
	 */
    protected static class CollectAllLocationsProcedure implements IMatchProcedure {

        /** The collected locations. */
        protected final List<IScopeLocation> resultLocations;
        /** A set of existing locations as a strictly increasing column. */
        protected final IColumn<IScopeLocation> availableLocations;

        /**
         * Builds an instance.
         * @param availableLocations the set of available locations used to retrieve the locations associated to the set bits.
         */
        public CollectAllLocationsProcedure(IColumn<IScopeLocation> availableLocations) {
            this.resultLocations = new ArrayList<IScopeLocation>();
            this.availableLocations = availableLocations;
        }

        @Override
        public boolean match(long row) {
            // Bit positions are location ids, which are also the rows of availableLocations.
            resultLocations.add(availableLocations.read((int) row));
            return true;
        }

    }

    /**
	 * Procedure collecting the locations having the set of with the smallest number of wildcards, based on a set of existing locations.
	 * This is O(n) in the length of the bitmap.
	 *
	 */
	protected static class CollectNearestLocationsProcedure implements IMatchProcedure {

		/** The collected locations. */
		protected final List<IScopeLocation> resultLocations;
		/** A set of existing locations as a strictly increasing column. */
		protected final IColumn<IScopeLocation> availableLocations;

		/** The current minimal number of wildcards. */
        int minWcCount = Integer.MAX_VALUE;

		/**
		 * Builds an instance.
		 *
		 * @param availableLocations
		 *            the set of available locations used to retrieve the
		 *            locations associated to the set bits.
		 */
		public CollectNearestLocationsProcedure(IColumn<IScopeLocation> availableLocations) {
			this.resultLocations = new ArrayList<IScopeLocation>();
			this.availableLocations = availableLocations;
		}

		@Override
		public boolean match(long row) {

			IScopeLocation loc =  availableLocations.read((int) row);

			// A scope with null wildcards counts as having none.
			int wcCount = loc.getWildcards() == null ? 0 : loc.getWildcards().length;

			// A smaller count discards everything collected so far, and ties are kept. For counts
			// 2, 1, 1, 0 in bit order, only the last location remains.
			if(wcCount < minWcCount) {
				resultLocations.clear();
				resultLocations.add(loc);
				minWcCount = wcCount;
			} else if(wcCount == minWcCount) {
				resultLocations.add(loc);
			}

			return true;
		}

	}

	/**
	 * Returns the bitmap of the locations expressing the given number of coordinates, creating it if needed.
	 * @param numExpressedCoords the number of expressed coordinates.
	 * @return the bitmap for that number of expressed coordinates.
	 */
	protected QFSBitmap getOrCreateExpressedCoordinatesBitmap(int numExpressedCoords) {
		List<QFSBitmap> expressedCoordinatesIdx = this.expressedCoordinatesIdx;
		// Intermediate counts are filled with empty bitmaps so that list position equals count.
		// For example, count 3 on an empty list creates bitmaps 0 to 3.
		if (numExpressedCoords >= expressedCoordinatesIdx.size()) {
			for (int i = expressedCoordinatesIdx.size(); i <= numExpressedCoords; i++) {
				expressedCoordinatesIdx.add(new QFSBitmap());
			}
		}
		return expressedCoordinatesIdx.get(numExpressedCoords);
	}

	/**
	 * Returns the bitmap of the locations expressing the given number of coordinates.
	 * @param numExpressedCoords the number of expressed coordinates.
	 * @return the bitmap for that number of expressed coordinates, or null if none exists.
	 */
	protected QFSBitmap getExpressedCoordinatesBitmap(int numExpressedCoords) {
		List<QFSBitmap> expressedCoordinatesIdx = this.expressedCoordinatesIdx;
		// A count that no contributed location expresses yields null, and the caller skips that
		// filter.
		if (numExpressedCoords < expressedCoordinatesIdx.size()) {
			return expressedCoordinatesIdx.get(numExpressedCoords);
		}
		return null;
	}

    /**
	 * Basic bitmap index keeping track of locations associated to a level/position combination.
	 * The root level cannot contain positions, and therefore only exist to treat the queries with no position.
	 * For efficiency, if the location contains a hierarchy with all (position = 0 and level = 0),
	 * this index won't track anything.
	 *
	 */
	protected class RangeLocationPlanBitmapIndex extends QFSBitmapIndex {

		/**
		 * A level index with special treatment for locations that have wildcards.
		 */
		protected class LevelBitmapIndexWithWildcards extends ABitmapIndex.LevelBitmapIndex {

			/** Serial Version Id. */
	        private static final long serialVersionUID = 1L;

	        /**
	         * The bitmap of the lines holding a wildcard at this level.
	         */
	        protected final QFSBitmap wildcardIndex = RangeLocationPlanBitmapIndex.this.createBitmap();

			/**
	         * Initializes the level index.
	         */
	        protected LevelBitmapIndexWithWildcards() {
	            super(RangeLocationPlanBitmapIndex.this);
	        }

	        /**
			 * Registers a new wildcard for line i.
			 * @param i the position of the line.
			 */
	        protected void setWildcard(int i) {
				// Wildcard rows are not counted as expressed in append, and are found only through
				// this bitmap.
				wildcardIndex.set(i);
			}


		}

		/**
		 * Creates an index of the specified number of levels.
		 * @param levels the number of levels.
		 */
		public RangeLocationPlanBitmapIndex(int levels) {
			super(levels);
		}

		@Override
		protected LevelBitmapIndexWithWildcards createLevelIndex(int level) {
			return new LevelBitmapIndexWithWildcards();
		}


		protected LevelBitmapIndexWithWildcards getLevelIndex(int level) {
			// The cast holds because createLevelIndex is overridden to build only this type.
			return (LevelBitmapIndexWithWildcards) index[level];
		}

    	/**
    	 * Appends a scope in this index, and returns the number of coordinates expressed,
    	 * and the number of masked coordinates in this scope.
    	 * @param scope the location to add.
    	 * @return the number of expressed coordinates and the number of wildcard coordinates, packed together.
    	 * @see Bits#pack(int, int)
    	 */
    	public long append(IScopeLocation scope) {

			IHierarchicalMapping mapping = scope.getHierarchicalMapping();
			int[] point = scope.getPoint();  // TODO : Computing point will be heavy if creating a filter for every existing scope.
			// It is already computed when entering the scope.

			int idxSize = size ;
			// size is read once and incremented only after all levels, so every bit for this scope
			// lands on the same row.
			int levels = index.length ;

			int numExpressedCoords = 0;
            int numWcCoords = 0;

			for(int m = 0; m < levels; m++){
				// value >= 0 is a single position, -1 leaves the level unconstrained and records
				// nothing, and below -1 the coordinate is a range read from the scope.
				int value = point[m];

				if(value >= 0){
					// A single value counts as one expressed coordinate.
					getOrCreateBitmap(m, value).set(idxSize);
			    	++numExpressedCoords;
				} else if(value < -1) {
	    			int hierarchy = mapping.getHierarchyIndex(m);
	    			int level = mapping.getLevelIndex(m);
	    			Object coord = scope.getCoordinate(hierarchy - 1, level);

                	if(coord==null) {

                		getLevelIndex(m).setWildcard(idxSize);
                		++numWcCoords;

                	} else {

                    	Collection<?> collectionCoord = (Collection<?>) coord;
    					IDictionary<Object> dic = mapping.getDictionaries()[m];

    					// The row is set in the bitmap of each value of the collection, so a
    					// candidate with a range is found by any single value it contains.
    					for(Object c : collectionCoord) {
    						int coordVal = dic.getPosition(c);
    						if (coordVal >= 0) {
                                getOrCreateBitmap(m, coordVal).set(idxSize);
                            } else {
                                // contribute runs ensureMappedCoordinates first, which keeps
                                // unknown values from reaching this point.
                                throw new QuartetRuntimeException("Unkown coordinate " + (c + " for level " + mapping.getLevelInfo(m)));
                            }
    					}

                		// A whole collection counts once, like a single value, whatever its size.
                		++numExpressedCoords;
                	}
				}
			}

			++size ;

			return Bits.pack(numExpressedCoords, numWcCoords);
		}

		/**
		 * Creates the filter to retrieve covering locations for this location
		 * @param location the location to compute the leaf-covering locations for.
		 * @param locId unique identifier for the specified location.
		 * @return a list of filters that need to be processed for locations covering the location.
		 */
		public List<Filter> createFiltersForLocation(IScopeLocation location, int locId) {

			// Leaf covering locations, in the sense that they cover all but one coordinates.
			// Complementary locations can be seen as leaf - one bitmap operation = huge.
			QFSBitmap allButLocBitmap = createAllButOneBitmap(locId);

			// The starting filter holds every row except locId and requires no expressed
			// coordinate.
			Filter filter = new Filter(0, allButLocBitmap);

			List<Filter> filters = new ArrayList<>();
			filters.add(filter);

			populateFiltersForLocation(location, locId, filters);

			return filters;
		}

		/**
		 * Adds to the filter list, the filters for this location to retrieve covering locations of the specified one.
		 * @param location the location to retrieve the covering locations of.
		 * @param locId unique identifier of the location to find the covering locations of
		 * @param filters the list of filters to increment for covering locations of with this location.
		 */
		protected void populateFiltersForLocation(IScopeLocation location, int locId, List<Filter> filters) {

			IHierarchicalMapping mapping = location.getHierarchicalMapping();

			int[] point = location.getPoint();   // TODO : Computing point will be heavy if creating a filter for every existing scope.
			// It is already computed when entering the scope.

			int numLevels = index.length ;
			for(int m = 0; m < numLevels; m++){
				int value = point[m];
				if(value >= 0){

					// numFilters is captured first, so the wildcard copies appended next are not
					// narrowed again at this level.
					int numFilters = filters.size();
					// Copies are taken before the value is applied, keeping the old count. A
					// candidate with a wildcard here covers any value, so it needs neither the
					// value nor the increment.
					andWildcardFilter(getWildcardIndex(m), filters, numFilters);

					QFSBitmap bm = getBitmap(m, value);

					// The original filters keep only rows holding this exact value and count one
					// more expressed coordinate.
					andFilter(bm, filters, numFilters, true);
                } else if(value  < -1) {
	    			int hierarchy = mapping.getHierarchyIndex(m);
	    			int level = mapping.getLevelIndex(m);
	    			Object coord = location.getCoordinate(hierarchy-1, level);

                	if(coord==null) {
        				QFSBitmap wc = getWildcardIndex(m);

        				// A wildcard in the queried location can only be covered by a candidate
        				// that also has a wildcard here, and it adds no expressed coordinate.
        				andFilter(wc, filters, filters.size(), false); // Filters can be filled with candidates while not expressing this coordinate.

        			} else {
        				int numFilters = filters.size();
        				andWildcardFilter(getWildcardIndex(m), filters, numFilters);

                    	Collection<?> collectionCoord = (Collection<?>) coord;
    					IDictionary<Object> dic = mapping.getDictionaries()[m];

						// The count is raised once per coordinate here; the value loop below
						// passes false so a collection of n values does not add n.
						increaseExpressedCoordinatesCount(filters, numFilters);

						for(Object c : collectionCoord) {
    						int coordVal = dic.getPosition(c);
    						if (coordVal >= 0) {
    							// Applying every queried value in turn keeps only candidates whose
    							// range contains all of them.
    							andFilter(getBitmap(m, coordVal), filters, numFilters, false); // no need to update the counter a second time.
                            } else {
                            	throw new QuartetRuntimeException("Unkown coordinate " + (c + " for level " + mapping.getLevelInfo(m)));
                            }
    					}
                	}
				}
			}
		}

		/**
		 * Creates a bitmap filled with ones up to the size of this index, with a zero in position bit.
		 * @param bit the index where to position a zero.
		 */
		protected QFSBitmap createAllButOneBitmap(long bit){

			QFSBitmap result = new QFSBitmap();

			// Setting the bit and then negating over size gives ones everywhere else. For size 5
			// and bit 2, bits 0, 1, 3 and 4 are set.
			result.set(bit);

			result.not(size());

			return result;
		}

		/**
		 * Ands the bitmap to the filters list, having taken care of null value.
		 * @param bitmap the bitmap to apply to the filters.
		 * @param currentFilters the filters list to apply the bitmap to.
		 * @param numFilters number of filters in the filters list.
		 * @param increaseExpressedCoordinatesCount if this filter type needs to increase the number of expressed coordinates.
		 */
        protected void andFilter(QFSBitmap bitmap, List<Filter> currentFilters, int numFilters, boolean increaseExpressedCoordinatesCount) {

			if(bitmap == null || bitmap.isEmpty()) {
				// TODO : indication that the query will return no result ?
				for (int i = numFilters - 1; i >= 0; i--) {
					currentFilters.remove(i);
				}
			} else {
                // Each filter is replaced by a new intersection, and its count changes only when
                // the caller asks.
                for (int i = 0; i< numFilters ; i++) {
                    Filter f = currentFilters.get(i);
                    f.filter = bitmap.and(f.filter);

                    if(increaseExpressedCoordinatesCount) {
                        ++f.numExpressed;
                    }
				}
			}
		}

        protected void increaseExpressedCoordinatesCount(List<Filter> currentFilters, int numFilters) {
            for (int i = 0; i < numFilters; i++) {
                Filter f = currentFilters.get(i);
                ++ f.numExpressed;
            }
        }

		/**
		 * Ands the wildcard filter to each filter, and adds the result as new filter.
		 * @param wcBitmap wildcard bitmap to add.
		 * @param filters the filters to complete.
		 * @param numFilters number of filters.
		 */
		protected void andWildcardFilter(QFSBitmap wcBitmap, List<Filter> filters, int numFilters){
			// With no wildcard rows at this level no copies are added, which keeps empty filters
			// out of the list.
			if(!wcBitmap.isEmpty()) {
				for (int i = 0; i < numFilters; i++) {
                    Filter f = filters.get(i);
					// The copy keeps the source filter's count, since the candidate does not
					// express this coordinate.
					filters.add(new Filter(f.numExpressed, wcBitmap.and(f.filter)));
				}
			}
		}

		/**
		 * @param level the level to get the wildcard index of.
		 * @return the wildcard index associated with the specified level.
		 */
		protected QFSBitmap getWildcardIndex(int level){
			LevelBitmapIndexWithWildcards result = getLevelIndex(level);
			return result.wildcardIndex;
		}

	}

    /**
     * Container class for the filters used for results.
     *
     */
    protected static class Filter {
        /**
         * The exact number of coordinates a candidate must express to be accepted by this filter;
         * it is updated while filters are built.
         */
        protected int numExpressed;

        protected QFSBitmap filter;

        public Filter(int numExpressed, QFSBitmap filter) {
            this.numExpressed = numExpressed;
            this.filter = filter;
        }
    }

    /**
     * Computes if the second scope is contained in or equal to the first scope using their coordinates, as opposed to the location.
     *
     * @param scope the super scope to be tested
     * @param toTest the (sub) scope to test to the super scope
     *
     * @return true is parent scope contains testScope using their coordinates, false otherwise
     */
    public static boolean coversScope(IScopeLocation scope, IScopeLocation toTest){

        if(scope == null) {
            throw new UnsupportedOperationException("The parent location cannot be null");
        }

        if(toTest == null) {
            throw new UnsupportedOperationException("The location to test cannot be null");
        }

        IHierarchicalMapping mapping = scope.getHierarchicalMapping();

        // Mappings are compared by reference; scopes over different mapping instances never cover
        // each other.
        if(mapping != toTest.getHierarchicalMapping()){
            return false;
        }

        int[] scopePoint = scope.getPoint(); // TODO : Computing point will be heavy if creating a filter for every existing scope.
        // It is already computed when entering the scope.
        int[] testPoint = toTest.getPoint();

        int numCoords = mapping.getCoordinateCount();

        for(int c = 0; c < numCoords; c++){

            int testCoord = testPoint[c];

            // A test coordinate of -1 is unconstrained and is covered by any scope coordinate.
            if(testCoord == -1){
                continue;
            }

            int scopeCoord = scopePoint[c];

            // The test is constrained here, so a scope left at -1 cannot cover it.
            if(scopeCoord == -1) {
                return false;
            }

            if(scopeCoord >= 0) {

                // A range test coordinate below -1 never equals a single scope position, so it
                // fails here.
                if(testCoord != scopeCoord) {
                    // Coordinates don't match exactly
                    return false;
                }

            } else {

                int h = mapping.getHierarchyIndex(c) - 1;
                int l = mapping.getLevelIndex(c);

                // The coordinate is read from the cleansed location, so for a scope that does not
                // change this hierarchy it is the same value ensureMappedCoordinates checks.
                Object scopeObjectCoord = scope.getCleansedLocation().getCoordinate(h, l);

                // A null scope coordinate is a wildcard, which necessarily contains the tested coordinate
                if(scopeObjectCoord != null){
                	Collection<?> scopeCollectionCoord = (Collection<?>) scopeObjectCoord;
                    Object testObjectCoord = toTest.getCleansedLocation().getCoordinate(h, l);

                    if(testObjectCoord == null ) {
                    	return false;
                    } else if (testObjectCoord instanceof Collection) {
                    	// Check if all the points inside the testCollection are contained in the scopeCollection
                    	Collection<?> testCollectionCoord = (Collection<?>) testObjectCoord;
                    	// check the collections to avoid potentially heavy computations of further method calls.
                		if(scopeCollectionCoord!=testCollectionCoord && !scopeCollectionCoord.containsAll(testCollectionCoord)) {
                			// The identity check skips containsAll when both scopes share the same
                			// collection.
                			return false;
                		}
                	} else {
                		// Coordinates don't match exactly
                		if (!scopeCollectionCoord.contains(testObjectCoord)){
                			return false;
                		}
                	}
                }
            }
        }

        return true;
    }

}
