package com.syvirel.biz.pivot.cube.dimension.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AVersion;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 *
 * @param <MV> The multi-version counterpart of the hierarchy version type
 * @param <V> The type of the hierarchy version
 */
public class DimensionVersion<MV extends IMultiVersionHierarchy, V extends IHierarchyVersion> extends AVersion implements IDimensionVersion<V> {

    /**
     * This is an immutable-style snapshot of a dimension at one epoch. It holds one hierarchy
     * version per hierarchy of the parent.
     */
    private static final long serialVersionUID = 1L;

    /** Version of the hierarchies of the parent dimension */
    protected List<V> versionsHierachies;

    /** Dimension information */
    protected final IDimensionInfo dimensionInfo;

    /** Default hierarchy */
    protected V defaultHierarchy;

    /**
     * Constructor.
     *
     * @param epoch Version epoch
     * @param hierarchies Hierarchies
     * @param dimensionInfo Dimension information
     * @param defaultHierarchy The default hierarchy
     */
    public DimensionVersion(
            IEpoch epoch,
            List<MV> hierarchies,
            IDimensionInfo dimensionInfo,
            MV defaultHierarchy) {
        super(epoch);
        this.dimensionInfo = dimensionInfo;
        // The default hierarchy and each listed hierarchy are pinned to whatever version is most
        // recent while this constructor runs. The stored references are never refreshed
        // afterwards. The cast is unchecked, so MV's versions must really be of type V.
        this.defaultHierarchy = (V) defaultHierarchy.getMostRecentVersion();
        // This is a fresh list in the same order as hierarchies, so entry i is the version of the
        // parent's hierarchy i.
        List<V> versionsHierachies = new ArrayList<V>();
        for(MV mvHierarchy : hierarchies) {
            versionsHierachies.add((V) mvHierarchy.getMostRecentVersion());
        }
        this.versionsHierachies = versionsHierachies;
    }

    @Override
    public int getOrdinal() {
        return dimensionInfo.getOrdinal();
    }

    @Override
    public String getName() {
        return dimensionInfo.getName();
    }

    @Override
    public Properties getProperties() {
        return dimensionInfo.getProperties();
    }

    @Override
    public IDimensionInfo getDimensionInfo() {
        return dimensionInfo;
    }

    @Override
    public List<V> getHierarchies() {
        return versionsHierachies;
    }

    @Override
    public V getDefaultHierarchy() {
        return defaultHierarchy;
    }

    @Override
    public String toString(){
        // The output includes the epoch id so that snapshots of the same dimension can be told
        // apart.
        return "name=" + dimensionInfo.getName() + ", type=" + dimensionInfo.getDimensionType() + ", epoch=" + getEpochId();
    }

}
