package com.syvirel.biz.pivot.cube.dimension.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Abstract base implementation of an {@link IDimension}.
 *
 */
public abstract class ADimension<H extends IHierarchy> implements IDimension<H> {

    /** Serial UID */
    private static final long serialVersionUID = 6877077037494745835L;

    /** Logger */
    static final Logger logger = MessagesCore.getLogger(ADimension.class);

    /** Hierarchies */
    protected List<H> hierarchies;

    /** Dimension information */
    protected IDimensionInfo dimensionInfo;

    /** Default hierarchy */
    protected H defaultHierarchy;

    /**
     * Constructor.
     *
     * @param hierarchies The hierarchies of the dimension
     * @param dimensionInfo Information related to this dimension
     * @param defaultHierarchyName The name of the default hierarchy
     */
    public ADimension(
            final List<H> hierarchies,
            final IDimensionInfo dimensionInfo,
            final String defaultHierarchyName) {
        // The name is resolved to a hierarchy before delegating, so this call picks the H overload
        // rather than this constructor again, which Java would refuse as recursive constructor
        // invocation.
        this(hierarchies, dimensionInfo, HierarchiesUtil.extractDefaultHierarchyName(hierarchies, defaultHierarchyName));
    }

    /**
     * Constructor.
     *
     * @param hierarchies The hierarchies of the dimension
     * @param dimensionInfo Information related to this dimension
     * @param defaultHierarchy The default hierarchy
     */
    public ADimension(
            final List<H> hierarchies,
            final IDimensionInfo dimensionInfo,
            final H defaultHierarchy) {
        // The list is kept as given, not copied, so later changes by the caller show through
        // getHierarchies.
        this.hierarchies = hierarchies;
        this.dimensionInfo = dimensionInfo;
        this.defaultHierarchy = defaultHierarchy;
    }

    @Override
    public IDimensionInfo getDimensionInfo() {
        return dimensionInfo;
    }

    @Override
    public List<H> getHierarchies() {
        return hierarchies;
    }

    @Override
    public H getDefaultHierarchy() {
        return defaultHierarchy;
    }

    /**
     * Name, ordinal and properties all read from dimensionInfo, so it must be non-null here or
     * these calls throw NullPointerException.
     */
    @Override
    public String getName() {
        return dimensionInfo.getName();
    }

    @Override
    public int getOrdinal() {
        return dimensionInfo.getOrdinal();
    }

    @Override
    public Properties getProperties() {
        return dimensionInfo.getProperties();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [name=" + dimensionInfo.getName() + "]";
    }

}
