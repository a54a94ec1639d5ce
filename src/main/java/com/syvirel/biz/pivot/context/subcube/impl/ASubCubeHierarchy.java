package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

/**
 * Base implementation of {@link ISubCubeHierarchy}, delegating all the generic cube method to the base {@link #element}
 */
public abstract class ASubCubeHierarchy<HierarchyImpl extends IHierarchy> extends ASubCubeElement<HierarchyImpl> implements ISubCubeHierarchy {
    
    private static final long serialVersionUID = 3453523941180550252L;

    /** The context */
    protected final IContext context;
    
    /**
     * Constructor
     * @param context is the current Context
     * @param hierarchyImpl is the implementation of {@link IHierarchy}, which is impacted by the Subcube
     */
    public ASubCubeHierarchy(final IContext context, final HierarchyImpl hierarchyImpl) {
        super(hierarchyImpl);
        this.context=context;
    }

    public List<? extends ILevel> getLevels() {
        return element.getLevels();
    }

    /**
     * Final, so a subcube hierarchy always keeps the ordinal of the hierarchy it wraps.
     */
    public final int getOrdinal() {
        return element.getOrdinal();
    }

    @Override
    public final IHierarchy getBaseHierarchy() {
        // Returns the wrapped hierarchy itself rather than this wrapper.
        return element;
    }

    public IHierarchyInfo getHierarchyInfo() {
        return element.getHierarchyInfo();
    }

    public HierarchyImpl cloneWithMembers( List<? extends IMember> members) {
        // Always throws unless a subclass overrides it; callers must not assume member cloning
        // works on every subcube hierarchy.
        throw new UnsupportedOperationException();
    }
    
    
}
