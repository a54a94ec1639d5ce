/*
 * Exposes one epoch's view of a measure hierarchy. The constructor hands the epoch and base to the
 * superclass, then builds a separate MeasureHierarchy through buildUnderlying, and every read
 * method answers from that object rather than from the base. Subclasses can change what the view
 * holds by overriding buildUnderlying.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.impl.MeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.List;
import java.util.Properties;

/**
 * A non-modifiable MeasureHierarchyVersion.
 */
@SuppressWarnings("serial")
public class MeasureHierarchyVersion
        extends ABasedVersion<MeasureHierarchyVersion, MeasureHierarchy, MeasureHierarchyTransaction>
        implements IMeasureHierarchyVersion {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor from buildUnderlying and read by every delegating method below,
     * so those methods need buildUnderlying to return a non-null hierarchy.
     */
    protected final MeasureHierarchy underlying;

    public MeasureHierarchyVersion(IEpoch epoch, MeasureHierarchy base) {
        super(epoch, base);
        // buildUnderlying runs inside the constructor, so an override executes before any field of
        // a subclass is assigned and must rely only on its argument.
        underlying = buildUnderlying(base);
    }

    /**
     * Creates the underlying {@link MeasureHierarchy} object from the given base
     * <p>
     * The default underlying {@link MeasureHierarchy} re-creates a MeasureHierarchy object a passed members as base members.
     * 
     * @param base the provided base object
     * @return an underlying object
     */
    protected MeasureHierarchy buildUnderlying(MeasureHierarchy base) {
        // Uses the base's hierarchy info and the list its retrieveMembers returns at the moment
        // the version is constructed.
        return new MeasureHierarchy(base.getHierarchyInfo(), base.retrieveMembers());
    }

    @Override
    public int getOrdinal() {
        return underlying.getOrdinal();
    }

    @Override
    public List<? extends IMeasureLevel> getLevels() {
        return underlying.getLevels();
    }

    /**
     * Delegates to the underlying hierarchy, so the clone is built from it rather than from the
     * base passed to this version.
     */
    @Override
    public IMeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
        return underlying.cloneWithMembers(members);
    }

    @Override
    public boolean isEmpty() {
        return underlying.isEmpty();
    }

    @Override
    public List<? extends IMeasureMember> retrieveMembers(int depth) {
        return underlying.retrieveMembers(depth);
    }

    public List<? extends IMeasureMember> retrieveMembers(String[] stringPath) {
        return underlying.retrieveMembers(stringPath);
    }

    @Override
    public List<? extends IMeasureMember> retrieveMembers(Object[] objectPath) {
        return underlying.retrieveMembers(objectPath);
    }

    @Override
    public String getName() {
        return underlying.getName();
    }

    @Override
    public Properties getProperties() {
        return underlying.getProperties();
    }

    @Override
    public IHierarchyInfo getHierarchyInfo() {
        return underlying.getHierarchyInfo();
    }

    @Override
    public List<? extends IMeasureMember> retrieveMembers() {
        return underlying.retrieveMembers();
    }

}
