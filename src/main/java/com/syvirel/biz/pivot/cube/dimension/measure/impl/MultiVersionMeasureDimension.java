package com.syvirel.biz.pivot.cube.dimension.measure.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionMeasureDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.MultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MultiVersionMeasureHierarchy;

import java.util.Collections;
import java.util.List;

/**
 *<p>
 * {@link MultiVersionMeasureDimension} will manage a set of {@link MeasureDimension dimensions} taking into account
 * temporality and allowing changes.
 * <p>
 */
public class MultiVersionMeasureDimension extends MultiVersionDimension<IMultiVersionMeasureHierarchy, IMeasureHierarchyVersion> implements IMultiVersionMeasureDimension {

    /**
     * Constructor.
     *
     * @param hierarchies {@link IMeasureHierarchyVersion} The list of hierarchies to use for each level.
     * @param dimensionInfo {@link IDimensionInfo} The dimension info of the dimension.
     */
    public MultiVersionMeasureDimension(List<IMultiVersionMeasureHierarchy> hierarchies, IDimensionInfo dimensionInfo) {
        super(hierarchies, dimensionInfo, 0);
    }

    /**
     * Constructor.
     *
     * @param hierarchies {@link IMeasureHierarchyVersion} The list of hierarchies to use for each level.
     * @param dimensionInfo {@link IDimensionInfo} The dimension info of the dimension.
     * @param startEpoch {@link IEpoch} the dimension's first epoch.
     */
    public MultiVersionMeasureDimension(List<IMultiVersionMeasureHierarchy> hierarchies, IDimensionInfo dimensionInfo, IEpoch startEpoch) {
        // Both list constructors pass the same trailing 0 to MultiVersionDimension, so keep them
        // aligned when changing either.
        super(hierarchies, dimensionInfo, startEpoch, 0);
    }

    /**
     * Constructor.
     *
     * @param hierarchy {@link MultiVersionMeasureHierarchy} The single hierarchy of the dimension, starting at the initial epoch.
     * @param dimensionInfo {@link IDimensionInfo} The dimension info of the dimension.
     */
    public MultiVersionMeasureDimension(MultiVersionMeasureHierarchy hierarchy, IDimensionInfo dimensionInfo) {
        // Wraps the single hierarchy in an immutable one-element list and starts the dimension at
        // Epoch.INITIAL_EPOCH.
        this(Collections.singletonList(hierarchy), dimensionInfo, Epoch.INITIAL_EPOCH);
    }
}
