/*
 * Keeps pre-aggregated measure values for a cube in a map from each stored location to a slot id
 * inside an aggregate manager. Contributions and merges take the write lock and either allocate a
 * slot and copy the incoming values into it or aggregate into the existing slot, while removal
 * merges disaggregate and free slots whose count drops to zero. Query-side methods take the read
 * lock: location expansion matches requested locations against the stored keys, and aggregate
 * retrieval copies matching slots into a fresh result store. When sub-cube restrictions apply,
 * retrieval truncates restricted hierarchies and calls itself on the shortened location, reducing
 * the rows it returns.
 */
package com.selsaren.pivot.cube.provider.map.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.jit.impl.LocationExpanderFactory;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.agg.IAggregateManager;
import com.syvirel.biz.pivot.agg.impl.AggregateManager;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.contribution.IContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.ICompiledSubCubeNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeCompiler;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationMap;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopedAggregatesRetrievalDescription;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base implementation of the {@link IGlobalAggregateCollector} based on a location map.
 * Locations are stored in a location map, each one pointing to its aggregate.
 */

public class MapAggregateProviderBase extends AGlobalAggregateProviderBase implements IGlobalAggregateCollector {
    private static final long serialVersionUID = 12330251471113135L;
    /** Plugin identifier */
    public static final String PLUGIN_TYPE = "MAP";

    /**
     * Maps each stored location to its slot id in aggregateManager; a key is present only while
     * its slot holds data, and merge removes the key and frees the slot together.
     */
    protected final Map<ILocation, Integer> aggregateIndex;
    /**
     * Owns the slot storage for all measures; it is built after the vector settings are read,
     * since its constructor takes them.
     */
    protected final IAggregateManager aggregateManager;

    /**
     * Guards aggregateIndex and the slots: contribute and merge take the write lock, and reads
     * take the read lock. Being reentrant lets retrieveAggregates call itself while it already
     * holds the read lock.
     */
    protected ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Exposes the number of stored locations through the statistics API.
     */
    protected final MapProviderStatistics statistics = new MapProviderStatistics();

    /**
     * Only stored and handed back; the copy constructor passes it on to the new instance.
     */
    protected final IFilteredDatastoreSelectionSession datastoreSession;

    /** Vectors compaction limit, read from the properties. */
    protected double vectorsCompactLimit;
    /** Vectors block size, read from the properties. */
    protected int vectorBlockSize;

    /**
     * Copy constructor
     *
     * @param base the provider to copy
     */
    protected MapAggregateProviderBase(MapAggregateProviderBase base) {
        // Reuses the mapping, hierarchies, properties and session of the source, but the delegated
        // constructor builds a new empty index and a new aggregate manager, so no stored
        // aggregates are copied.
        this(base.getHierarchicalMapping(), base.getHierarchies(), base.getProperties(), base.getDatastoreSession());
        // The context is not a constructor argument, so it is copied after construction; retrieval
        // and expansion read sub-cube properties from it.
        this.context = base.getContext();
    }

    /**
     * Constructor
     *
     * @param mapping target mapping
     * @param mvHierarchies target mvHierarchies
     * @param properties configuration properties
     * @param datastoreSession datastore session
     */
    public MapAggregateProviderBase(
            IHierarchicalMapping mapping,
            List<? extends IMultiVersionHierarchy> mvHierarchies,
            Properties properties,
            IFilteredDatastoreSelectionSession datastoreSession) {
        super(mapping, mvHierarchies, properties);

        this.datastoreSession = datastoreSession;
        this.aggregateIndex = new LocationMap<>();

        // Absent properties fall back to the defaults, while a value that does not parse makes the
        // constructor throw NumberFormatException.
        this.vectorBlockSize = Integer.parseInt(
                this.properties.getProperty("vectorsBlockSize", Integer.toString(DEFAULT_VECTOR_BLOCK_SIZE)));
        this.vectorsCompactLimit = Double.parseDouble(
                this.properties.getProperty("vectorsCompactionLimit", Double.toString(DEFAULT_VECTORS_COMPACT_LIMIT)));

        // Must come after the two properties are read, because the manager is created with the
        // block size and compaction limit.
        this.aggregateManager = new AggregateManager(measures, false, this.vectorBlockSize, this.vectorsCompactLimit);

    }

    public IFilteredDatastoreSelectionSession getDatastoreSession() {
        return this.datastoreSession;
    }

    @Override
    public IPartitioning getPartitioning() {
        // Returns null, so this provider reports no partitioning.
        return null;
    }

    protected List<? extends IMultiVersionHierarchy> getHierarchies() {
        return this.mvHierarchies;
    }


    @Override
    public void contribute(IGlobalContributionHolder holder) throws ContributionException {
        try {
            // All contributions are applied under one write lock, so readers never see a partly
            // applied batch.
            this.lock.writeLock().lock();

            // The converted holder supplies both the per-contribution classification and the
            // measure store the binding reads from.
            IContributionHolder contribHolder = holder.convertContributions();

            // binding used for contribution
            final IAggregationBinding contributionBinding = this.aggregateManager.getAggregates()
                    .bindSource(contribHolder.getMeasureStore());

            Object[][] classification;

            // The count is taken from the original holder, while contribution ids index rows of
            // the converted holder.
            int contributionCount = holder.size();
            for (int contributionId = 0; contributionId < contributionCount; contributionId++) {

                // Retrieve classification
                classification = contribHolder.getClassification(contributionId);

                /** Force definition to the pivot level */
                final Set<ILocation> updatedLocations = classification2Locations(classification);

                // One contribution can map to several locations and is added to each of them; for
                // example, a classification that yields two locations copies or aggregates row 0
                // into two separate slots.
                for (ILocation location : updatedLocations) {

                    // A null lookup means the location was never stored, so a slot is allocated
                    // and filled by copy instead of aggregation.
                    Integer aggregateId = this.aggregateIndex.get(location);

                    if (aggregateId == null) {
                        aggregateId = this.aggregateManager.allocate();

                        this.aggregateIndex.put(location, aggregateId);

                        // Initialize the created aggregate pool with initial values.
                        // undefined is overwritten, init do the aggregation.
                        contributionBinding.copy(contributionId, aggregateId);
                    } else {
                        // Aggregate the transaction into the existing aggregate
                        contributionBinding.aggregate(contributionId, aggregateId);
                    }

                }

            }

        } catch (Exception e) {
            // Any failure is wrapped in ContributionException; contributions applied earlier in
            // the loop are not undone and stay in the index.
            throw new ContributionException(e);
        } finally {
            // Releasing in finally keeps the write lock from staying held after an exception.
            this.lock.writeLock().unlock();
        }

    }

    @Override
    public boolean isEmpty() {
        // True only when no location has been contributed or all were removed by merges; this read
        // does not take the lock.
        return this.aggregateIndex.isEmpty();
    }

    /**
     * Merge other content to this aggregate store.
     *
     * @param toRemove In removing contributions from a store.
     * @param instanceToMerge the other instance. It must be of the same type.
     */
    public synchronized void merge(boolean toRemove, IGlobalAggregateCollector instanceToMerge) {
        // The monitor is entered before the write lock, so two merges on the same instance run one
        // after the other.
        this.lock.writeLock().lock();
        try {
            // Slot ids are only meaningful inside a map provider's aggregate manager, so any other
            // collector type is rejected.
            if (!(instanceToMerge instanceof MapAggregateProviderBase)) {
                throw new IllegalArgumentException("Map storage cannot be merged with " + instanceToMerge.getClass() + " instances");
            }

            MapAggregateProviderBase other = (MapAggregateProviderBase) instanceToMerge;

            // Binds this store to the other store so slot ids of the other instance can be copied,
            // aggregated or disaggregated into this one.
            final IAggregationBinding binding = this.aggregateManager.getAggregates()
                    .bindAggregates(other.aggregateManager.getAggregates());

            // Walks the other instance's index without taking its lock, so the caller must keep it
            // from changing during the merge.
            for (Map.Entry<ILocation, Integer> entry : other.aggregateIndex.entrySet()) {
                ILocation otherLocation = entry.getKey();
                Integer otherAggregateId = entry.getValue();

                // Locations are matched by key equality against this index; slot ids of the two
                // instances are unrelated.
                Integer aggregateId = this.aggregateIndex.get(otherLocation);

                if (aggregateId == null) {
                    aggregateId = this.aggregateManager.allocate();

                    this.aggregateIndex.put(otherLocation, aggregateId);

                    // Removal requires the location to already exist here, so a missing one throws
                    // IllegalStateException.
                    if (toRemove) {
                        throw new IllegalStateException("Trying to remove contribution from an unexisting aggregate.");
                    }

                    // Copy existing aggregates
                    binding.copy(otherAggregateId, aggregateId);
                } else {
                    if (toRemove) {
                        // Subtracts the other instance's values from this slot.
                        binding.disaggregate(otherAggregateId, aggregateId);

                        // For example, a slot with count 3 that has a removal of count 3
                        // subtracted reaches 0; the key is then dropped and the slot freed, so an
                        // emptied location no longer shows up.
                        if (0 == this.aggregateManager.getAggregates().count(aggregateId)) {
                            this.aggregateIndex.remove(otherLocation);
                            this.aggregateManager.free(aggregateId);
                        }

                    } else {
                        // Aggregate the transaction into the existing aggregate
                        binding.aggregate(otherAggregateId, aggregateId);
                    }
                }

            }
        } finally {
            this.lock.writeLock().unlock();
        }

    }

    /**
     * Expands the same requested locations against every collector and adds each collector's
     * matches to the shared result; each collector must be a map provider, otherwise the cast
     * throws ClassCastException.
     */
    public void expandLocations(
            List<? extends IGlobalAggregateCollector> collectors,
            List<? extends IHierarchy> hierarchies,
            Collection<ILocation> locations,
            boolean computeRemovedCandidates,
            IExpandLocationsResult result) {

        // Without a context no sub-cube filter is applied.
        ISubCubeProperties subCubeProps = this.context != null
                ? this.context.get(ISubCubeProperties.class)
                : null;

        for (IGlobalAggregateCollector _collector : collectors) {
            MapAggregateProviderBase collector = (MapAggregateProviderBase) _collector;

            Set<ILocation> expandedLocations = collector.expandLocations(hierarchies, subCubeProps, locations);

            result.addExpandedLocations(expandedLocations);

            if (computeRemovedCandidates) {
                // When asked, the same expanded locations are also reported as candidates for
                // removal.
                result.addRemovedLocationsCandidates(expandedLocations);
            }
        }

    }


    protected final Set<ILocation> expandLocations(List<? extends IHierarchy> hierarchies, ISubCubeProperties subCubeProps, Collection<ILocation> locations) {
        // A sub-cube that denies access returns null instead of an empty set.
        if (null != subCubeProps && !subCubeProps.isAccessGranted()) {
            return null;
        }

        // Compiles the sub-cube once so that every stored point can be evaluated against it in
        // addToResult.
        ICompiledSubCubeNode[] nodes = SubCubeCompiler.compile(subCubeProps, this.mapping, hierarchies);

        return expandLocations(hierarchies, nodes, locations);
    }

    protected final Set<ILocation> expandLocations(List<? extends IHierarchy> hierarchies, ICompiledSubCubeNode[] subCubeNodes, Collection<ILocation> locations) {
        // Expands requested locations in two passes under the read lock. First it sorts them into
        // range and point candidates, resolving exact stored hits directly. Then it scans every
        // stored key, matching point candidates with covers and range candidates with rangeCovers.
        Set<ILocation> result = new HashSet<>();

        this.lock.readLock().lock();
        try {
            Map<LocationExpandingIterator, ILocation> rangeLocationsToExpand = new HashMap<>();
            Map<LocationExpandingIterator, ILocation> pointLocationsToExpand = new HashMap<>();

            // separate point locations from locations to expand (range + point). Do it without full expansion
            for (ILocation location : locations) {
                // The cleansed location has its wildcard levels removed, so comparing it with
                // stored keys only involves explicit coordinates.
                ILocation cleansedLoc = LocationUtil.cleanseLocation(location, this.mapping, true);

                LocationExpandingIterator expandingIt = createExpandingIterator(hierarchies, location, cleansedLoc);

                // A null iterator means the location would need expansion below the first level of
                // some hierarchy, and such a location is skipped.
                if (expandingIt != null) {
                    if (cleansedLoc.isRange()) {
                        rangeLocationsToExpand.put(expandingIt, cleansedLoc);
                    } else {
                        // An exact stored hit that passes the sub-cube filter is finished here; if
                        // the filter rejects it, it is kept so the scan can still try stored
                        // locations it covers.
                        if (this.aggregateIndex.containsKey(cleansedLoc)) {
                            if (!addToResult(cleansedLoc, this.mapping.locationToPoint(cleansedLoc), expandingIt, subCubeNodes, result)) {
                                pointLocationsToExpand.put(expandingIt, cleansedLoc);
                            }
                        } else { // no need to check loc covering of another loc
                            pointLocationsToExpand.put(expandingIt, cleansedLoc);
                        }
                    }
                }
            }

            // iterate over stored locations and find match
            for (ILocation indexLoc : this.aggregateIndex.keySet()) {
                // Converted once per stored key, since every candidate's sub-cube evaluation needs
                // the int point.
                int[] indexPoint = this.mapping.locationToPoint(indexLoc);

                if (!pointLocationsToExpand.isEmpty()) {
                    Iterator<Map.Entry<LocationExpandingIterator, ILocation>> it = pointLocationsToExpand.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<LocationExpandingIterator, ILocation> candidateEntry = it.next();
                        ILocation cleansedCandidate = candidateEntry.getValue();
                        LocationExpandingIterator expandingIt = candidateEntry.getKey();

                        if (covers(cleansedCandidate, indexLoc)) {
                            if (addToResult(indexLoc, indexPoint, expandingIt, subCubeNodes, result)) {
                                // A point candidate is dropped after its first accepted match, so
                                // later stored keys are not matched against it.
                                it.remove();
                            }
                        }
                    }
                }

                if (!rangeLocationsToExpand.isEmpty()) {
                    for (Map.Entry<LocationExpandingIterator, ILocation> candidateEntry : rangeLocationsToExpand.entrySet()) {
                        ILocation cleansedCandidate = candidateEntry.getValue();
                        LocationExpandingIterator expandingIt = candidateEntry.getKey();

                        if (rangeCovers(cleansedCandidate, indexLoc)) {
                            // Range candidates are never removed, because a range can match any
                            // number of stored keys.
                            addToResult(indexLoc, indexPoint, expandingIt, subCubeNodes, result);
                        }
                    }
                } else if (pointLocationsToExpand.isEmpty()) {
                    // With no range candidates and every point candidate resolved, the remaining
                    // stored keys cannot add anything, so the scan stops early.
                    return result;
                }
            }

        } finally {
            this.lock.readLock().unlock();
        }

        return result;
    }

    protected boolean addToResult(ILocation indexLoc, int[] indexPoint, LocationExpandingIterator expandingIt, ICompiledSubCubeNode[] subCubeNodes, Set<ILocation> result) {
        // A null node array means no sub-cube filter, so every stored point is accepted.
        if (subCubeNodes == null || SubCubeCompiler.evaluate(subCubeNodes, indexPoint)) { // can't use pruning as coords is Object[] and indexPoint int[].
            // Re-targets the iterator at the stored location and adds all its expansions as
            // immutable copies, so the result does not share mutable locations.
            expandingIt.setUnderlying(indexLoc);
            while (expandingIt.hasNext()) {
                result.add(expandingIt.next().asImmutable());
            }

            return true;
        }

        // False tells the caller the stored point failed the sub-cube filter.
        return false;
    }

    protected LocationExpandingIterator createExpandingIterator(List<? extends IHierarchy> hierarchies, ILocation location, ILocation cleansedLocation) {
        // Collects the levels that the cleansed location dropped, so the iterator can fill them
        // from each stored location. For each hierarchy, the levels from the cleansed depth up to
        // the original depth are collected, and only level 0 is accepted. Example: original depth
        // 1 and cleansed depth 0 adds level 0; original depth 2 and cleansed depth 1 reaches l = 1
        // and returns null.
        List<ILevelInfo> levelsToExpand = new ArrayList<>();

        int numHierarchies = location.getHierarchyCount();
        for (int h = 0; h < numHierarchies; h++) {
            // The hierarchies list is indexed one above the location's hierarchy index.
            List<? extends ILevel> levels = hierarchies.get(h + 1).getLevels();

            for (int l = cleansedLocation.getLevelDepth(h); l < location.getLevelDepth(h); l++) {
                if (l > 0) {
                    // not full expansion
                    return null;
                } else {
                    levelsToExpand.add(levels.get(l).getLevelInfo());
                }
            }
        }

        return new LocationExpandingIterator(location, getHierarchicalMapping(), levelsToExpand, hierarchies);
    }

    /**
     * Tells whether the coordinates of the given candidate match the coordinates of the child one to one. <br>
     * The child is supposed to belongs to a fully expanded location, it cannot be a range.
     */
    public boolean covers(ILocation covereeCandidate, ILocation childCandidate) {
        // Both locations must be point locations. For each hierarchy where the candidate has depth
        // above 0, the child must be at least as deep and equal on every candidate coordinate. A
        // depth of 0 matches anything. Example: candidate [A] against child [A, x] is true;
        // against [B, x] it is false.
        assert !covereeCandidate.isRange() : covereeCandidate.toString();
        assert !childCandidate.isRange() : childCandidate.toString();

        for (int i = 0; i < childCandidate.getHierarchyCount(); i++) {
            if ( covereeCandidate.getLevelDepth(i) > 0 ) {
                if ( covereeCandidate.getLevelDepth(i) > childCandidate.getLevelDepth(i) ) {
                    return false;
                }

                for (int j = 0; j < covereeCandidate.getLevelDepth(i); j++) {
                    if ( !childCandidate.getCoordinate(i,j).equals(covereeCandidate.getCoordinate(i,j)) ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Tells whether the coordinates of the given candidate, which may hold collections, match the coordinates of the child. <br>
     * The child is supposed to belongs to a fully expanded location, it cannot be a range.
     */
    public boolean rangeCovers(ILocation covereeCandidate, ILocation childCandidate ) {
        // Same depth rules as covers, but a candidate coordinate may be a collection, tested for
        // membership, and a null coordinate matches any child value. Example: candidate [{A, B}]
        // covers child [B, y] but not [C, y].
        assert !childCandidate.isRange() : childCandidate.toString();

        for (int i = 0; i < childCandidate.getHierarchyCount(); i++) {
            if ( covereeCandidate.getLevelDepth(i) > 0 ) {
                if ( covereeCandidate.getLevelDepth(i) > childCandidate.getLevelDepth(i) ) {
                    return false;
                }
                for (int j = 0; j < covereeCandidate.getLevelDepth(i); j++) {
                    Object disc = covereeCandidate.getCoordinate(i, j);

                    if ( null != disc ) {
                        if (disc instanceof Collection<?>) {
                            if ( !((Collection<?>) disc).contains(childCandidate.getCoordinate(i,j)) ) {
                                return false;
                            }
                        } else {
                            if ( !childCandidate.getCoordinate(i,j).equals(disc) ) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    protected static boolean hasPermitAll(ILocation location, IHierarchicalMapping mapping) {
        // Returns true as soon as some hierarchy is absent from the location (depth 0 or less) and
        // the first level of that hierarchy in the mapping is not of analysis type. Such a
        // hierarchy turns on the filtered path in retrieveAggregates.
        for (int h = 0; h < location.getHierarchyCount(); h++) {
            if (location.getLevelDepth(h) <= 0 // hierarchy is not included in protected location
                    && !mapping.getLevels(h + 1).get(0).getClassificationType().isAnalysis()) { // hierarchy has sec filter
                return true;
            }
        }

        return false;
    }

    public PointListRetrievalResult retrieveAggregates(IScopedAggregatesRetrievalDescription retrieval, List<? extends IHierarchyVersion> hierarchies) {
        // The read lock is released in finally, so both the early null return and any exception
        // unlock it.
        this.lock.readLock().lock();

        try {
            // A null measure collection means every aggregated measure of the measure hierarchy.
            IAggregatedMeasure<?, ?>[] measuresAsArray = buildMeasuresArray((Collection) retrieval.getMeasures());

            IScopeLocation scope = retrieval.getLocation();
            ILocation location = scope.getCleansedLocation(); // Cleansed = no members

            PointListRetrievalResult result = new PointListRetrievalResult(scope, measuresAsArray);

            // Lets a cancelled query stop before the expansion and lookups.
            InterruptionUtil.checkInterruption();

            // Expand the requested location
            // If the location is already fully expanded then it should be available as is
            Set<ILocation> expandedLocations = LocationUtil.expandAll(hierarchies, Collections.singleton(location));

            ISubCubeProperties subCubeProps = null != this.context ? this.context.get(ISubCubeProperties.class) : null;
            // Test if it is required to apply the filter
            boolean hasSubCube = subCubeProps != null && (!subCubeProps.isAccessGranted() || !subCubeProps.getRestrictedHierarchies().isEmpty());
            boolean hasPermitAll = hasPermitAll(location, this.mapping);

            if (!hasSubCube && !hasPermitAll) {
                doGetAggregators(location, result, expandedLocations, measuresAsArray);
            } else {
                if (null != subCubeProps && !subCubeProps.isAccessGranted()) {
                    // Denied access yields null, not an empty result.
                    return null;
                }

                // Filtered results are gathered into their own dictionary and store, then
                // contributed once at the end.
                final IWritableDictionary<ILocation> resultLocations = new Dictionary<ILocation>();

                final IAggregateStore resultAggregates = new AggregateStore(measuresAsArray, true);
                final IAggregationBinding resultBinding = resultAggregates.bindAggregates(this.aggregateManager.getAggregates());


                for (ILocation expandedLocation : expandedLocations) {


                    //  Despite all parts were "covered" globally,
                    //  we need to check location per
                    //  location We may have the following mapping:
                    //  HRa: ACL -> DocDateLevel -> DocDateDay HRb:
                    //  <empty> -> DocClassLevel -> DocClass

                    //  ACL=A , DocDateLevel selects 2012-01-01 and
                    //  2012-02-02 ACL=B , DocDateLevel selects
                    //  2012-02-02 and 2012-03-03 We should not
                    //  expose: ACL=B 2012-01-01

                    final Set<Integer> limitingOrds =
                            subCubeProps != null
                            ? subCubeProps.isLocationGrantedMultiple(this.mapping.getHierarchies(), expandedLocation)
                            : Collections.<Integer>emptySet();

                    // A null set of ordinals means this expanded location is not visible at all.
                    if (limitingOrds == null) {
                        // Access not allowed for that one.
                        continue;
                    }

                    // With no restricted hierarchy for this location and no hasPermitAll
                    // hierarchy, the stored slot is copied as is, like the unfiltered path does.
                    if (limitingOrds.isEmpty() && !hasPermitAll) {
                        Integer aggregateId = this.aggregateIndex.get(expandedLocation);
                        if (null != aggregateId) {
                            int resultAggregateId = resultLocations.map(expandedLocation);
                            resultAggregates.ensureCapacity(resultAggregateId+1);
                            resultBinding.copy(aggregateId, resultAggregateId);
                        }
                    } else {
                        // Works on a copy, so the expanded location itself is left unchanged while
                        // restricted hierarchies are shortened.
                        Object[][] rangeLocToAggAsArray = expandedLocation.arrayCopy();

                        for (Integer limitingOrd : limitingOrds) {
                            // Ordinals are 1-based, hence the -1. Each restricted hierarchy keeps
                            // only its coordinates up to the restricted depth plus one; for
                            // example, a returned depth of 0 keeps just the first coordinate, so
                            // the recursive call aggregates everything stored below it.
                            rangeLocToAggAsArray[limitingOrd-1] =
                                    null != rangeLocToAggAsArray[limitingOrd-1]
                                            ? Arrays.copyOf(
                                                    rangeLocToAggAsArray[limitingOrd-1],
                                                    subCubeProps.isHierarchyRestricted(
                                                        this.mapping.getHierarchy(limitingOrd).getDimensionInfo().getName(),
                                                                this.mapping.getHierarchy(limitingOrd).getName())+1)
                                            : null;
                        }

                        if (hasPermitAll) {
                            for (int i = 0; i < rangeLocToAggAsArray.length; i++) {
                                // replace missing coordinates by a wildcard
                                if (null == rangeLocToAggAsArray[i] || rangeLocToAggAsArray[i].length==0) {
                                    rangeLocToAggAsArray[i] = new Object[] { null };
                                }
                            }
                        }

                        // Recursive retrieval on the shortened location; it re-enters the read
                        // lock on the same thread and may itself go through the filtered path.
                        PointListRetrievalResult resultToReduce = retrieveAggregates(
                             new ScopedAggregatesRetrievalDescription(
                                 new ScopeLocation(
                                         new Location(rangeLocToAggAsArray),
                                         scope.getHierarchicalMapping()),
                                 Arrays.asList(measuresAsArray)),
                            hierarchies);

                        // Contribute result if not empty
                        if (resultToReduce != null && !resultToReduce.isEmpty()) {
                            // All rows returned by the recursive call are reduced into one slot
                            // keyed by the full expanded location.
                            final int resultAggregateId = resultLocations.map(expandedLocation);
                            resultAggregates.ensureCapacity(resultAggregateId+1);

                            final IAggregationBinding tempBinding = resultAggregates.bindAggregates(resultToReduce.getAggregates());

                            // TODO: implement a more efficient aggregation (currently single aggregation, should be vector-wize aggregation)
                            resultToReduce.forEachPoint(new IPointProcedure() {
                                    @Override
                                    public boolean execute(IPointLocationReader pointReader, int rowId) {
                                        // The first row is copied while the slot's count is still
                                        // zero, and every later row is aggregated into it.
                                        if (resultAggregates.count(resultAggregateId) == 0L) {
                                            tempBinding.copy(rowId, resultAggregateId);
                                        }
                                        else {
                                            tempBinding.aggregate(rowId, resultAggregateId);
                                        }
                                        return true;
                                    }
                                }
                            );
                        }

                    }
                }
                // Only a non-empty set of rows is contributed to the result.
                if (resultLocations.size() > 0) {
                    result.contribute(resultLocations, resultAggregates);
                }
            }

            return result;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Retrieves the aggregates contained in a location. The retrieval is simply made by point
     * lookup, without any tuple expansion. The locations are expected to be fully expanded.
     *
     * @param scopeLocation location of the retrieval scope
     * @param result result to fill in
     * @param locations locations to look up
     * @param measures measures to retrieve
     */
    public void doGetAggregators(ILocation scopeLocation, PointListRetrievalResult result, Set<ILocation> locations, IAggregatedMeasure[] measures) {
        // Uses the provider's vector settings for the result store, unlike the filtered path,
        // which uses the store's defaults.
        IWritableDictionary<ILocation> resultLocations = new Dictionary<ILocation>();
        IAggregateStore resultAggregates = new AggregateStore(measures, true, this.vectorBlockSize, this.vectorsCompactLimit);
        final IAggregationBinding resultBinding = resultAggregates.bindAggregates(this.aggregateManager.getAggregates());

        // Plain point lookup: a location missing from the index is silently left out of the
        // result.
        for(ILocation location : locations) {
            Integer aggregateId = this.aggregateIndex.get(location);

            // Check if result available in the index
            if(null != aggregateId) {
                // The dictionary assigns consecutive ids to result locations, and capacity is
                // grown before each copy into the new id.
                int resultAggregateId = resultLocations.map(location);
                resultAggregates.ensureCapacity(resultAggregateId+1);
                resultBinding.copy(aggregateId, resultAggregateId);
            }
        }

        // Nothing is contributed when no location was found.
        if (resultLocations.size() > 0) {
            result.contribute(resultLocations, resultAggregates);
        }
    }

    public Set<ILocation> getAvailableLocations() {
        // Returns a snapshot copy taken under the read lock, so later contributions do not change
        // the returned set.
        Set<ILocation> clone = new LocationSet();

        Lock lock = this.lock.readLock();
        lock.lock();
        try {
            clone.addAll(this.aggregateIndex.keySet());
        } finally {
            lock.unlock();
        }
        return clone;
    }

    /**
     * Builds an array of measures with a non-null collection of measure
     *
     * @param measureMembers measures
     * @return measures array from the collection, the entire hierarchy if measureMembers is null
     */
    protected IAggregatedMeasure[] buildMeasuresArray(Collection<? extends IAggregatedMeasure> measureMembers) {
        if(null != measureMembers) {
            return measureMembers.toArray(new IAggregatedMeasure[measureMembers.size()]);
        } else {
            List<IMeasureMember> measMembers = new ArrayList<IMeasureMember>();

            for (IMeasureMember measm : this.measureHierarchy.retrieveMembers()) {
                if (measm instanceof IAggregatedMeasure) {
                    measMembers.add(measm);
                }
            }

            return measMembers.toArray(new IAggregatedMeasure[measMembers.size()]);
        }
    }


    @Override
    public ILocationExpanderFactory getLocationExpanderFactory() {
        // Compute the members that truly impact the pivot. Others are ignored.
        final IHierarchicalMapping mapping = this.mapping;
        // For every coordinate of the mapping, collects the members that stored locations actually
        // use at that level, keyed by level path. Example: stored keys [A, x] and [B] on one
        // hierarchy give {A, B} for level 0 and {x} for level 1, since [B] is too shallow to reach
        // level 1.
        final int numCoords = mapping.getCoordinateCount();
        final Map<String, Set<Object>> impactedMembersPerLevel = new HashMap<>(numCoords);

        this.lock.readLock().lock();
        try {
        for(int c = 0; c < numCoords; ++c) {
            // The mapping's hierarchy index is 1-based, while location hierarchy indices start at
            // 0.
            final int hierIdx = mapping.getHierarchyIndex(c) - 1;
            final int lvlIdx = mapping.getLevelIndex(c);

            final ILevelInfo levelInfo = mapping.getLevels(hierIdx + 1).get(lvlIdx);
            final String levelPath = HierarchiesUtil.extractLevelPath(levelInfo);
            final Set<Object> impactedMembers = new HashSet<>();

            for(ILocation loc : this.aggregateIndex.keySet()) {
                // Only locations deep enough to have a coordinate at this level contribute a
                // member.
                if (loc.getLevelDepth(hierIdx) > lvlIdx) {
                    impactedMembers.add(loc.getCoordinate(hierIdx, lvlIdx));
                }
            }

            impactedMembersPerLevel.put(levelPath, impactedMembers);
        }
        } finally {
            this.lock.readLock().unlock();
        }

        // The factory receives a snapshot of the members collected under the read lock.
        return new LocationExpanderFactory(impactedMembersPerLevel);
    }



    @Override
    public String getType() {
        return PLUGIN_TYPE;
    }

    @Override
    public String toString() {
        return PLUGIN_TYPE;
    }


    /**
     * public statistics descriptions
     */
    public class MapProviderStatistics extends AbstractStatistics {
        /**
         * The only statistic this monitor publishes.
         */
        public final String TOTAL_NUMBER_LOCATIONS = "Total number of locations";

        /** Statistics which are available through AbstractStatistics API */
        protected final Set<String> availableStatistics = Collections.singleton(TOTAL_NUMBER_LOCATIONS);

        /** Constructor, register statistics names. */
        public MapProviderStatistics() {
            super("Map Provider Monitor");

            // Registered at construction so the statistic can be listed by name.
            registerStandaloneStatistic(TOTAL_NUMBER_LOCATIONS);
        }

        /**
         * There is nothing to switch on or off; the value is computed on each read.
         */
        protected void enableStandaloneStatistics() {
            // N/A
        }

        protected void disableStandaloneStatistics() {
            // N/A
        }

        protected void doEnable(String statisticName) {
            // N/A
        }

        protected void doDisable(String statisticName) {
            // N/A
        }

        @Override
        protected Object getValue(String statisticName) throws Exception {
            if (statisticName.equals(TOTAL_NUMBER_LOCATIONS)) {
                // Reads the current index size of the enclosing provider without taking its lock.
                return MapAggregateProviderBase.this.aggregateIndex.size();
            }

            // Unknown statistic names yield null.
            return null;
        }

        @Override
        public Class<?> getType(String statisticName) {
            if (statisticName.equals(TOTAL_NUMBER_LOCATIONS)) {
                return Integer.class;
            }

            // Unknown statistic names are reported as Object.
            return Object.class;
        }
    }
}
