package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationConverter;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.IMetaContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.AsOfEpoch;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.context.impl.ContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PivotUtils;
import com.syvirel.biz.pivot.query.IMapQuery;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for query services.
 * 
 *
 */
public class ServicesUtil {

    /** Locations property */
    protected static final IProperty locationsProperty = Registry.create(IProperty.class, "locations");
    /** Measures property */
    protected static final IProperty measuresProperty = Registry.create(IProperty.class, "measureSelections");
    /** Key of the Epoch Dimension */
    protected static final String epochDimensionKey = "Epoch@Epoch@Epoch";
    /** Key of the Branch Dimension */
    protected static final String branchDimensionKey = "Branch@Epoch@Epoch";
    /** Key of the Epoch Hierarchy */
    protected static final String epochHierarchyKey = "Epoch@Epoch";
    /** Key of the Branch Hierarchy */
    protected static final String branchHierarchyKey = "Branch@Epoch";
    /** Key of the Epoch Level */
    protected static final String epochLevelKey = "Epoch";
    /** Key of the Branch Level */
    protected static final String branchLevelKey = "Branch";
    /** Marker used when a coordinate has no epoch */
    protected static final String NO_EPOCH = "NO_EPOCH";
    /** Marker used when a coordinate has no branch */
    protected static final String NO_BRANCH = "NO_BRANCH";

    /**
     * Converts query locations from strings to actual values
     * 
     * @param pivot The Pivot used to aggregate server data
     * @param query The query to convert
     * 
     * @return {@link LocationUtil.ConvertLocationsResult} The conversion result
     * 
     * @throws QuartetException When failing to resolve values
     * 
     */
    @SuppressWarnings("unchecked")
    public static LocationUtil.ConvertLocationsResult convertQueryLocations(final IActivePivot pivot, final IQuery<?> query) throws QuartetException {
        // Read locations from query
        Collection<ILocation> stringLocations = (Collection<ILocation>) locationsProperty.getValue(query);
        // Convert them
        LocationUtil.ConvertLocationsResult conversionResult = LocationUtil.convertLocations(pivot.getHierarchies(), stringLocations);
        // Retrieve successfully converted locations, and add unresolved locations as they are
        Collection<ILocation> locations = new HashSet<ILocation>(stringLocations.size());
        // The set merges converted and unresolved locations, so a duplicate collapses and the
        // query keeps every location it had, whether or not it resolved.
        locations.addAll(conversionResult.getConvertedLocations());
        locations.addAll(conversionResult.getUnresolvedLocations().keySet());
        // Update query locations
        try {
            // Writing back through the property replaces the query's own collection; any failure
            // here is wrapped so callers see only QuartetException.
            locationsProperty.setValue(query, locations);
        } catch (Exception e) {
            throw new QuartetException("Cannot apply converted locations", e);
        }
        // The full result is returned so callers can still inspect which locations stayed
        // unresolved.
        return conversionResult;
    }

    /**
     * Converts query measures from user measure names to actual measure names.
     * 
     * @param pivot The whole PivotModel server used to compute
     * 
     * @param query The query
     * 
     * @return {@link Map} Actual measure names in Keys (eg [amount.SUM]), query measure names in Values (eg [Measure.SUM])
     * 
     * @throws QuartetException When failing to resolve measures
     * 
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> resolveQueryMeasures(final IActivePivot pivot, final IQuery<?> query) throws QuartetException {
        // Read measures from query
        Collection<String> queryMeasures = (Collection<String>) measuresProperty.getValue(query);

        // Locate the MdxContext 
        IMdxContext mdxContext = (IMdxContext) pivot.getContext().get(IMdxContext.class);
        // Check if MdxContext is defined, if it is not, we act as if measures were already resolved
        Map<String, String> aliases = null;
        // Without an MdxContext there are no aliases, and every query measure must then match an
        // actual measure name exactly.
        if (mdxContext != null) {
            aliases = mdxContext.getMeasureAliases();
        }

        // No measures asked in the query.
        if (queryMeasures.isEmpty()) {
            // An empty measure selection still yields one entry, so callers always get at least
            // the contributors.COUNT measure.
            final Map<String, String> result = new HashMap<String, String>(1);
            if (aliases != null) {
                // Resolve the contributors.COUNT measure
                String contribAlias = aliases.get("contributors.COUNT");
                // The value side keeps the alias when one exists, matching the rule that values
                // hold the names the query used.
                result.put("contributors.COUNT", contribAlias == null ? "contributors.COUNT" : contribAlias);
            } else {
                // mdxContext was not defined
                result.put("contributors.COUNT", "contributors.COUNT");
            }

            // The query's measure selection is left untouched in this branch; only the returned
            // map names the default measure.
            return result;
        }

        // Get actual measures names
        Set<String> availableMeasures = PivotUtils.availableAggregatedMeasures(pivot);

        // Reverse map user to actual measures
        Map<String, String> aliasedMeasures = null;

        // The alias map goes from actual name to user name; it is inverted here so a user name can
        // be looked up directly.
        if (aliases != null) {
            aliasedMeasures = new HashMap<String, String>(aliases.size());

            // Only aliases of measures the pivot actually aggregates are kept, so an alias
            // pointing at an unknown measure never resolves.
            for (String availableMeasure : availableMeasures) {
                String alias = aliases.get(availableMeasure);
                if (alias != null) {
                    // If two actual measures share an alias, the later one in iteration order
                    // wins, and that order is not defined for a set.
                    aliasedMeasures.put(alias, availableMeasure);
                }
            }
        }

        // Resolve measures
        Map<String, String> resolvedMeasures = new HashMap<String, String>(queryMeasures.size());

        // An alias match is tried before an exact name, so an alias equal to another measure's
        // real name maps to the aliased measure.
        for (String queryMeasure : queryMeasures) {
            if (aliasedMeasures != null && aliasedMeasures.containsKey(queryMeasure)) {
                // Resolved measure using measures aliases
                resolvedMeasures.put(aliasedMeasures.get(queryMeasure), queryMeasure);
            } else if (availableMeasures.contains(queryMeasure)) {
                // Couldn't be resolved using alias keys
                // Check if it's not an actual measure name
                resolvedMeasures.put(queryMeasure, queryMeasure);
            } else {
                // Unresolved measure
                throw new QuartetException("Cannot resolve [" + queryMeasure + "] to an actual measure name Available measures are: " + availableMeasures + ". Alias: " + (aliasedMeasures == null ? "[]" : aliasedMeasures.keySet()));
            }
        }

        // Apply to measure selection
        measuresProperty.setValue(query, new HashSet<String>(resolvedMeasures.keySet()));

        // Keys are actual names and values the names from the query; two query names that resolve
        // to one measure keep only the last one.
        return resolvedMeasures;
    }

    /**
     * Creates the context snapshot needed to be applied by the minimal context
     * update necessary by the MDX query.
     * 
     * @param initial the previous context snapshot before having applied the given context values
     * @param contextValues the new context values set at the start of the update
     * @param intersect true if the given context values intersect the existing ones.
     * @return the snapshot to apply by the MDX ContextUpdate
     * 
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static IContextSnapshot applyContextValuesToSnapshot(IContextSnapshot initial, Collection<? extends IContextValue> contextValues, boolean intersect) {
        // A null or empty collection leaves the snapshot as it was and returns the same instance.
        if (contextValues != null && !contextValues.isEmpty()) {
            Map<Class<? extends IContextValue>, IContextValue> newValuesMap = new HashMap<Class<? extends IContextValue>, IContextValue>(contextValues.size());

            // Create map for the new values
            for (IContextValue contextValue : contextValues) {
                // Keyed by context interface, so if two values share an interface only the last
                // one in the collection is kept.
                newValuesMap.put(contextValue.getContextInterface(), contextValue);
            }

            // Merge the new values with initial ones
            Map<Class<? extends IContextValue>, IContextValue> result;
            // The flag passed by callers does not match the helper names: true calls
            // mergeIntersectable and false calls intersectMap.
            if (intersect) {
                result = ContextUtils.mergeIntersectable(initial.getContextValues(), newValuesMap);
            } else {
                result = ContextUtils.intersectMap(initial.getContextValues(), newValuesMap);
            }

            // If IMetaContextValue are present, apply them manually
            // (intersection are already handled by the merge)
            for (IContextValue contextValue : contextValues) {
                // Meta values get a second pass after the merge so they can change the merged map
                // directly.
                if (contextValue instanceof IMetaContextValue) {
                    ((IMetaContextValue) contextValue).alter(result);
                }
            }

            // A new snapshot is built; the initial one is not changed, so the caller can still use
            // it to restore.
            return new ContextSnapshot(result);
        }

        // Returning the initial snapshot means applying it gives the context its current state
        // again.
        return initial;
    }

    /**
     * Performs a minimal context update of the given context on the given pivot.
     * 
     * @param pivot the ActivePivot
     * @param contextValues the new ContextValues
     * @param intersect true if the given context values intersect the existing ones.
     * @return the inverse context snapshot ie the minimal diff between the initial
     *         context snapshot and the effects of a context update
     * 
     */
    public static IContextSnapshot applyContextValues(IMultiVersionActivePivot pivot, Collection<? extends IContextValue> contextValues, boolean intersect) {
        // The call goes through the pivot's own context, so the update is visible to anything else
        // reading that context.
        IActivePivotContext context = pivot.getContext();
        return applyContextValues(context, contextValues, intersect);
    }

    /**
     * Performs a minimal context update of the given context on the given pivot.
     * 
     * @param context the ActivePivot context
     * @param contextValues the new ContextValues
     * @param intersect true if the given context values intersect the existing ones.
     * 
     * @return the inverse context snapshot
     * 
     */
    public static IContextSnapshot applyContextValues(IActivePivotContext context, Collection<? extends IContextValue> contextValues, boolean intersect) {
        // Snapshot the initial user context
        IContextSnapshot oldContextSnapshot = ContextUtils.snapshotUserContext(context);
        // If context values were given, perform a minimal context update
        if (null != contextValues) {
            // TODO In this case, this does not have to flesh out the
            // whole IContextMap when the user's context is sparse
            context.setAll(applyContextValuesToSnapshot(oldContextSnapshot, contextValues, intersect));
        }

        // The snapshot taken before the update is returned even when nothing was applied, so
        // callers can always restore with it.
        return oldContextSnapshot;
    }

    /**
     * Replaces the current context with the given one.
     * 
     * @param context the ActivePivot context
     * @param contextValuesToRestore the previous context
     * 
     */
    public static void replaceContextValues(IActivePivotContext context, IContextSnapshot contextValuesToRestore) {
        // Restore the context
        if (null != contextValuesToRestore) {
            // A null snapshot means nothing to restore, and the context is left as it is.
            ContextUtils.restoreContext(context, contextValuesToRestore);
        }
    }

    /**
     * Replaces the current context with the given one.
     * 
     * @param pivot the ActivePivot
     * @param contextValuesToRestore the previous context
     * 
     * @deprecated Call {@link #replaceContextValues(IActivePivotContext, IContextSnapshot)} instead.
     */
    @Deprecated
    public static void replaceContextValues(IActivePivot pivot, IContextSnapshot contextValuesToRestore) {
        // Restore the context
        replaceContextValues(pivot.getContext(), contextValuesToRestore);
    }

    /**
     * Replaces the current context with the given one.
     * 
     * @param pivot the ActivePivot
     * @param contextValuesToRestore the previous context
     * 
     */
    public static void replaceContextValues(IMultiVersionActivePivot pivot, IContextSnapshot contextValuesToRestore) {
        // Restore the context
        replaceContextValues(pivot.getContext(), contextValuesToRestore);
    }
    
    /**
     * Extracts the branch and epoch coordinates in an MDX query.
     * 
     * @param query the IQuery used to fetch aggregate values
     * @param pivot the pivot to apply the snapshot to
     * 
     * @return a {@link IPair} containing the extracted branch coordinate at left
     *         and the epoch coordinate at right.
     *         
     */
    public static IPair<String, Long> extractBranchAndEpoch(final IMapQuery<?> query, IMultiVersionActivePivot pivot) {
        // -1 and null mean the query names no epoch and no branch; callers test for exactly these
        // values.
        long epochCandidate = -1L;
        String branchCandidate = null;

        // Only relevant if the epoch dimension of the pivot is enabled
        if (pivot.getDescription().getEpochDimensionDescription().isEnabled()) {
            // Fill the set of epoch and branch involved in the query. If missing, coordinates are "no epoch" or "no branch".
            Collection<Map<String, String>> coords = query.getCoordinates();

            // A query with no coordinates targets no particular version and gets the "none"
            // markers back.
            if (coords == null) {
                return new Pair<String, Long>(branchCandidate, epochCandidate);
            }

            // Sets collapse repeats, so many coordinates naming the same epoch count as one.
            Set<String> epochs = new HashSet<String>();
            Set<String> branches = new HashSet<String>();

            // Each coordinate is matched against the dimension key first, then the hierarchy key,
            // then the level key, and the first that is present wins.
            for (Map<String, String> coord : coords) {
                if (coord.containsKey(epochDimensionKey)) {
                    epochs.add(coord.get(epochDimensionKey));
                } else if (coord.containsKey(epochHierarchyKey)) {
                    epochs.add(coord.get(epochHierarchyKey));
                } else if (coord.containsKey(epochLevelKey)) {
                    epochs.add(coord.get(epochLevelKey));
                } else {
                    // A coordinate without an epoch adds the marker, so mixing coordinates with
                    // and without an epoch counts as two epochs and fails.
                    epochs.add(NO_EPOCH);
                }

                if (coord.containsKey(branchDimensionKey)) {
                    branches.add(coord.get(branchDimensionKey));
                } else if (coord.containsKey(branchHierarchyKey)) {
                    branches.add(coord.get(branchHierarchyKey));
                } else if (coord.containsKey(branchLevelKey)) {
                    branches.add(coord.get(branchLevelKey));
                } else {
                    branches.add(NO_BRANCH);
                }
            }

            // If the query refers to more than one epoch, it is wrong
            if (epochs.size() != 1) {
                // This fires with more than one distinct value; zero cannot happen here because
                // every coordinate adds one entry and the collection was not null.
                throw new QuartetRuntimeException("activepivot-queries", "EXC_MULTIPLE_EPOCHS", new Object[]{epochs});
            } else if (!epochs.contains(NO_EPOCH)) {
                // A key that is present but mapped to null is a separate error from a missing key.
                if (epochs.contains(null)) {
                    throw new QuartetRuntimeException("activepivot-queries", "EXC_NULL_EPOCH", new Object[]{epochs});
                } else {
                    // The value must be a decimal long; anything else throws
                    // NumberFormatException.
                    epochCandidate = Long.valueOf(epochs.iterator().next());
                }
            }

            // Read before the size check so the "not specified" case is known without taking the
            // single element.
            boolean noBranchSpecified = branches.contains(NO_BRANCH);
            // If the query refers to more than one branch, it is wrong
            if (branches.size() != 1) {
                // As with epochs, coordinates with and without a branch count as different
                // branches.
                throw new QuartetRuntimeException("activepivot-queries", "EXC_MULTIPLE_BRANCHES", new Object[]{branches});
            }else if (!noBranchSpecified) {
                if (branches.contains(null)) {
                    throw new QuartetRuntimeException("activepivot-queries", "EXC_NULL_BRANCH", new Object[]{branches});
                }
                else {
                    // The one branch value is taken as it is; no branch lookup happens here.
                    branchCandidate = branches.iterator().next();
                }
            }

            // If an Epoch or a Branch was referenced, validates it is not out of the user grants.
            if ( !(epochCandidate == -1 && branchCandidate == null) ) {
                // Access is checked only when the query names an epoch or a branch; a query naming
                // neither needs no check.
                final ISubCubeProperties subCube = (ISubCubeProperties) pivot.getContext().get(ISubCubeProperties.class);
                if(subCube != null && subCube.isAccessGranted()) {
                    // -1 means the Epoch hierarchy has no restriction, so every branch and epoch
                    // is allowed.
                    if (-1 != subCube.isHierarchyRestricted("Epoch", "Epoch")) {
                        final MdxCube cube = new MdxCube(pivot);
                        final IMdxHierarchy epochHierarchy = cube.lookupHierarchy("Epoch");

                        final String[] path;
                        if (epochCandidate != -1L) {
                            // The member path is branch first, then epoch, following the Epoch
                            // hierarchy levels.
                            path = new String[]{branchCandidate, String.valueOf(epochCandidate)};
                        } else {
                            // With only a branch given, the path stops at the branch level and
                            // checks only that branch is visible.
                            path = new String[]{branchCandidate};
                        }

                        // A null member is taken as not granted; the error reports the epoch,
                        // which is -1 when only a branch was asked for.
                        final IMdxFixedMember member = cube.lookupMember(epochHierarchy, path);
                        if (member == null) {
                            // Thrown also when the member simply does not exist, so an unknown
                            // epoch and a denied one give the same error.
                            throw new QuartetRuntimeException("activepivot-queries", "EXC_EPOCH_NOT_GRANTED", new Object[]{Long.valueOf(epochCandidate)});
                        }
                    }
                }
            }
        }
        
        // Also reached when the epoch dimension is off, giving -1 and null no matter what the
        // coordinates hold.
        return new Pair<String, Long>(branchCandidate, epochCandidate);
    }

    /**
     * Try to find the {@link IActivePivotVersion} of the given epochId and branch among the
     * {@link IMultiVersionActivePivot} history.
     * 
     * @param mPivot
     * @param epochId
     * @param branch
     * 
     * @return IActivePivotVersion the related version
     * 
     */
    public static IActivePivotVersion extractPivotVersion(final IMultiVersionActivePivot mPivot, final long epochId, final String branch) {
        // Update context
        Collection<IContextValue> ctxValues = new ArrayList<IContextValue>(2);

        // Set needed context on request if different from query
        if (epochId != -1L) {
            // A non-strict AsOfEpoch is used; -1 and null are the "not specified" values from
            // extractBranchAndEpoch and add nothing.
            ctxValues.add(new AsOfEpoch(epochId, false));
        }
        if (branch != null) {
            ctxValues.add(new Branch(branch));
        }

        // Apply the needed context
        IContextSnapshot oldContext = applyContextValues(mPivot, ctxValues, true);
        
        try {
            // The head is read while the temporary context is active; the finally block puts the
            // old context back even if the lookup throws.
            return mPivot.getHead();
        } finally {
            // Apply back previous context
            replaceContextValues(mPivot, oldContext);
        }
    }
    
    /**
     * Converts the given coordinates (map of key / [hierarchy,level] -> value) 
     * into {@link ILocation}s.
     * 
     * @param pivot the targeted pivot
     * @param coordinatesToConvert the coordinates to convert
     * 
     * @return the corresponding {@link ILocation}s
     * 
     */
    public static Collection<ILocation> convert(final IActivePivotVersion pivot, final Collection<Map<String, String>> coordinatesToConvert) {
        // The converter is taken from this version, so the locations match its hierarchies.
        final ILocationConverter converter = pivot.getLocationConverter();
        
        final Collection<Map<String, String>> locationsToConvert;
        
        // If there are no coordinates, use the empty map that corresponds
        // to the top of the cube, i.e. the grand total.
        if (coordinatesToConvert == null) {
            // A mutable empty map stands for the grand total, meaning no coordinate on any
            // hierarchy.
            Map<String, String> coord = new HashMap<String, String>();
            locationsToConvert = Collections.singletonList(coord);
        } else {
            locationsToConvert = coordinatesToConvert;
        }
        
        final Collection<ILocation> locations = new HashSet<ILocation>(locationsToConvert.size());
        
        for (final Map<String, String> coordinateToConvert : locationsToConvert) {
            // A coordinate the converter cannot map gives null and is dropped, so the result may
            // hold fewer locations than the input.
            final ILocation location = converter.computeLocation(coordinateToConvert, true);
            if (location != null) {
                locations.add(location);
            }
        }
        
        // A set is returned, so coordinates that convert to the same location appear once.
        return locations;
    }

    /**
     * Creates an epoch that references the version of the given pivot.
     * 
     * @param mvPivot
     * @param targetVersion the version
     * 
     * @return IAsOfEpoch an epoch referencing the version of the pivot
     * 
     */
    public static IAsOfEpoch createCompatibleAsOfEpoch(IMultiVersionActivePivot mvPivot, IActivePivotVersion targetVersion) {
        // Without an AsOfEpoch in context, a non-strict one pointing at the target epoch is
        // created.
        final IAsOfEpoch epoch = (IAsOfEpoch) mvPivot.getContext().get(IAsOfEpoch.class);
        if (epoch == null) {
            return Registry.create(IAsOfEpoch.class, targetVersion.getEpochId(), false);
        } else {
            final IBranch branch = (IBranch) mvPivot.getContext().get(IBranch.class);
            // The current epoch is turned into a version on the current branch, or with a null
            // branch name when none is set.
            final IActivePivotVersion asOfEpochTarget = (IActivePivotVersion) mvPivot.getVersionHistory().getVersion(branch != null ? branch.getName() : null, epoch.getEpoch());
            
            // If the epoch of the snapshot equals the target, will use the existing epoch
            if (targetVersion.getEpochId() == asOfEpochTarget.getEpochId()) {
                // The existing instance is reused when it already reaches the target epoch,
                // keeping its strict flag and identity.
                return epoch;
            }
            
            // The new epoch keeps the strict flag of the one in context, so only the epoch number
            // changes.
            return Registry.create(IAsOfEpoch.class, targetVersion.getEpochId(), epoch.isStrict());
        }
        
    }
    
    /**
     * Change the {@link ISubCubeProperties} in the {@link IActivePivotContext} to remove the
     * restriction on the epoch dimension. Used for mapping {@link IQuery} targeted at {@link IMultiVersionActivePivot} into {@link IQuery} for {@link IActivePivotVersion}s. 
     * 
     * @param context the target context
     * 
     */
    public static void alterSubCubes(final IActivePivotContext context) {
        // Nothing is done without subcube properties or an Epoch restriction; the context is only
        // written when a restriction is removed.
        final ISubCubeProperties scp = (ISubCubeProperties) context.get(ISubCubeProperties.class);
        if (scp != null) {
            // If there is an epoch restriction, remove it
            if (scp.isHierarchyRestricted("Epoch", "Epoch") != -1) {
                // removeRestriction's result is set back into the context, so the original
                // properties object is not the one the context ends up holding.
                final ISubCubeProperties newScp = scp.removeRestriction("Epoch", "Epoch");
                context.set(ISubCubeProperties.class, newScp);
            }
        }
        
    }
    
    /**
     * Adapts the list of {@link IContextValue}s to match the target asOf coordinates.
     *  
     * @param originalContextValues the original context value
     * @param asOfToSet the extracted target {@link IAsOfEpoch} to target
     *  
     * @return the adapted list of values
     * 
     */
    public static List<? extends IContextValue> adaptContextValues(
            List<? extends IContextValue> originalContextValues,
            IAsOfEpoch asOfToSet) {
        
        // With no original list the result holds at most the given value; Arrays.asList makes a
        // fixed-size list the caller cannot grow.
        if (originalContextValues == null ) {
            if (asOfToSet != null) {
                return Arrays.asList(asOfToSet);
            } else {
                return new ArrayList<IContextValue>();
            }
        }
        
        
        // The copy keeps the caller's list unchanged; all edits apply only to the returned list.
        List<IContextValue> result = new ArrayList<IContextValue>(originalContextValues);
        Iterator<IContextValue> resultIterator = result.iterator();
        ISubCubeProperties newScp = null;
        while(resultIterator.hasNext()) {
            IContextValue cv = resultIterator.next();
            // An existing AsOfEpoch is dropped only when a replacement is given; with null, the
            // original epoch stays.
            if (cv instanceof IAsOfEpoch && asOfToSet != null) {
                resultIterator.remove();
            } else if (cv instanceof ISubCubeProperties) {
                ISubCubeProperties subCube = (ISubCubeProperties) cv;
                // Subcubes without an Epoch restriction stay in place; restricted ones are removed
                // and re-added without that restriction.
                if (subCube.isHierarchyRestricted("Epoch", "Epoch") != -1) {
                    newScp = subCube.removeRestriction("Epoch", "Epoch");
                    resultIterator.remove();
                }
            }                
        }
        
        // If several subcubes had an Epoch restriction, only the last one is added back, with the
        // restriction removed.
        if (newScp != null) {
            result.add(newScp);
        }
        
        // The new epoch goes at the end, after any rebuilt subcube.
        if (asOfToSet != null) {
            result.add(asOfToSet);            
        }
        
        return result;
    }
    
    /**
     * Adapts the list of {@link IContextValue}s to use the given drillthrough properties.
     *  
     * @param originalContextValues the original context value
     * @param contextValue the {@link IDrillthroughProperties} to target
     *  
     * @return the adapted list of values
     * 
     */
    public static List<? extends IContextValue> adaptContextValues(
            List<? extends IContextValue> originalContextValues,
            IDrillthroughProperties contextValue, boolean intersect) {
        
        if (originalContextValues == null ) {
            if (contextValue != null) {
                return Arrays.asList(contextValue);
            } else {
                return new ArrayList<IContextValue>();
            }
        }
        
        // The original list is copied, so the list passed in is never changed.
        List<IContextValue> result = new ArrayList<IContextValue>(originalContextValues);
        IDrillthroughProperties newScp = null;
        Iterator<IContextValue> resultIterator = result.iterator();
        // With a null target nothing is removed, and a null is then added at the end of the list.
        if (contextValue != null) {
            while(resultIterator.hasNext()) {
                final IContextValue cv = resultIterator.next();
                if (cv != null) {
                    if (cv instanceof IDrillthroughProperties) {
                        if (newScp == null) {
                            // Only the first existing drillthrough value is kept, intersected on a
                            // clone when asked; any later ones are dropped.
                            newScp = (IDrillthroughProperties) (intersect ? (((IDrillthroughProperties) cv).clone().intersect(contextValue)) : cv);
                        }
                        resultIterator.remove();
                    }
                }
            }
        }
        
        // The merged value takes the place of every existing drillthrough value; without one the
        // target is used as it is.
        result.add(newScp != null ? newScp : contextValue);
        
        return result;
    }
    
    /**
     * Adapts the list of {@link IContextValue}s to use the given sub cube properties.
     *  
     * @param originalContextValues the original context value
     * @param contextValue the {@link ISubCubeProperties} to target
     *  
     * @return the adapted list of values
     * 
     */
    public static List<? extends IContextValue> adaptContextValues(
            List<? extends IContextValue> originalContextValues,
            ISubCubeProperties contextValue, boolean intersect) {
        
        if (originalContextValues == null ) {
            if (contextValue != null) {
                return Arrays.asList(contextValue);
            } else {
                return new ArrayList<IContextValue>();
            }
        }
        
        // Same pattern as the drillthrough overload: the input list is copied and stays unchanged.
        List<IContextValue> result = new ArrayList<IContextValue>(originalContextValues);
        ISubCubeProperties newScp = null;
        Iterator<IContextValue> resultIterator = result.iterator();
        if (contextValue != null) {
            while(resultIterator.hasNext()) {
                final IContextValue cv = resultIterator.next();
                if (cv != null) {
                    if (cv instanceof ISubCubeProperties) {
                        if (newScp == null) {
                            // The clone keeps the intersect step from changing the subcube that
                            // came in the original list.
                            newScp = (ISubCubeProperties) (intersect ? (((ISubCubeProperties) cv).clone().intersect(contextValue)) : cv);
                        }
                        resultIterator.remove();
                    }
                }
            }
        }
        
        // With a null target, originals stay and a null entry is added at the end.
        result.add(newScp != null ? newScp : contextValue);
        
        return result;
    }
    
    /**
     * Adapts the list of {@link IContextValue}s to match the target branch.
     *  
     * @param originalContextValues the original context value
     * @param contextValue the extracted {@link IBranch} to target
     *  
     * @return the adapted list of values
     * 
     */
    public static List<? extends IContextValue> adaptContextValues(
            List<? extends IContextValue> originalContextValues,
            IBranch contextValue) {
        
        if (originalContextValues == null ) {
            if (contextValue != null) {
                return Arrays.asList(contextValue);
            } else {
                return new ArrayList<IContextValue>();
            }
        }
        
        // The original list is copied, so the caller's list is not changed.
        List<IContextValue> result = new ArrayList<IContextValue>(originalContextValues);
        Iterator<IContextValue> resultIterator = result.iterator();
        if (contextValue != null) {
            while(resultIterator.hasNext()) {
                final IContextValue cv = resultIterator.next();
                if (cv != null) {
                    if (cv instanceof IBranch) {
                        // Every existing branch is removed so that only the given one is left.
                        resultIterator.remove();
                    }
                }
            }
        }
        
        // Unlike the other overloads, a null branch adds nothing and keeps the original branches.
        if (contextValue != null) {
            result.add(contextValue);            
        }
        
        return result;
    }
    
}
