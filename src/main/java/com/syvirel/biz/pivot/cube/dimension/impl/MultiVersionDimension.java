package com.syvirel.biz.pivot.cube.dimension.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.List;

/**
 *
 * @param <MV> The multi-version counterpart of the hierarchy version type
 * @param <V> The type of the hierarchy version
 */
public abstract class MultiVersionDimension<MV extends IMultiVersionHierarchy, V extends IHierarchyVersion> extends AMultiVersion<DimensionVersion<MV,V>> implements IMultiVersionDimension<MV> {

    /** Hierarchies */
    protected List<MV> hierarchies;

    /** Default hierarchy */
    protected MV defaultHierarchy;

    /** Dimension information */
    protected IDimensionInfo dimensionInfo;

    /**
     * Constructor.
     *
     * @param hierarchies List of hierarchies
     * @param dimensionInfo Information of the dimension
     * @param defaultHierarchyIndex Index of the default hierarchy
     */
    public MultiVersionDimension(
            List<MV> hierarchies,
            IDimensionInfo dimensionInfo,
            int defaultHierarchyIndex){
        this(hierarchies, dimensionInfo, Epoch.INITIAL_EPOCH, defaultHierarchyIndex);
    }

    /**
     * Constructor.
     *
     * @param hierarchies List of hierarchies
     * @param dimensionInfo Information of the dimension
     * @param initialEpoch Initial epoch
     * @param defaultHierarchyIndex Index of the default hierarchy
     */
    public MultiVersionDimension(
            List<MV> hierarchies,
            IDimensionInfo dimensionInfo,
            IEpoch initialEpoch,
            int defaultHierarchyIndex){
        this.hierarchies = hierarchies;
        this.dimensionInfo = dimensionInfo;
        // defaultHierarchyIndex must lie in [0, size). Out of range, including any index on an
        // empty list, it throws IndexOutOfBoundsException.
        this.defaultHierarchy = hierarchies.get(defaultHierarchyIndex);
        // Order matters here: createVersion reads dimensionInfo and defaultHierarchy, so both must
        // be set first. Because createVersion is overridable and called from this constructor, an
        // override runs before the subclass's own fields are initialised.
        this.setLatest(createVersion(initialEpoch, hierarchies));
    }

    /**
     * This builds a snapshot from the current most recent version of every hierarchy. Subclasses
     * may override it to return a richer version.
     */
    protected DimensionVersion<MV, V> createVersion(IEpoch initialEpoch, List<MV> hierarchies){
        return new DimensionVersion<MV, V>(initialEpoch, hierarchies, dimensionInfo, defaultHierarchy);
    }

    @Override
    public void discard(final IRangeUnion.Range epochs) {
        for(int i=0; i < hierarchies.size(); i++){
            hierarchies.get(i).discard(epochs);
        }
    }

    @Override
    public IDimensionVersion<? extends IHierarchyVersion> commit(IEpoch epoch){
        // Hierarchies are committed before the snapshot is built, so that createVersion captures
        // the versions produced for this epoch. Reversing the steps would pin the previous
        // versions.
        for(MV hier : hierarchies){
            hier.commit(epoch);
        }
        final DimensionVersion<MV, V> newVersion = createVersion(epoch, hierarchies);
        this.setLatest(newVersion);
        return newVersion;
    }

    /**
     * This rolls back each hierarchy. The latest dimension version set by the last commit is left
     * as it is.
     */
    public void rollback() {
        for(MV hier : hierarchies){
            hier.rollback();
        }
    }

    @Override
    public IDimensionInfo getDimensionInfo() {
        return dimensionInfo;
    }

    @Override
    public List<MV> getHierarchies() {
        return hierarchies;
    }

    @Override
    public MV getDefaultHierarchy() {
        return this.defaultHierarchy;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [name=" + getDimensionInfo().getName() + "]";
    }
}
