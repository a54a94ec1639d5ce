/*
 * Keeps a single MeasureHierarchy base behind a transactional multi-version API without per-epoch
 * history. Transactions are opened on the base, each version is built from the base, discard
 * releases nothing, and getRange returns the base for any epochs. Member and level reads go
 * through the most recent version, while name, ordinal, properties and hierarchy info are read
 * straight from the base.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.pivot.hierarchy.impl.MeasureHierarchyTransaction;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A modifiable MeasureHierarchy based on a base version, and transactional.
 */
@SuppressWarnings("serial")
@com.syvirel.fwk.QuartetType(intf = IMultiVersionMeasureHierarchy.class, description = "Multi-version hierarchy of the measures")
public class MultiVersionMeasureHierarchy
		extends ATransactionalMultiVersion<MeasureHierarchy, MeasureHierarchyTransaction, MeasureHierarchyVersion>
		implements IMultiVersionMeasureHierarchy {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public MultiVersionMeasureHierarchy(MeasureHierarchy base) {
		super(base);
	}

	/**
	 * Constructor
	 */
	public MultiVersionMeasureHierarchy(MeasureHierarchy base, IEpoch initialEpoch) {
		// Same as the single-argument form, but also passes the epoch the superclass starts from.
		super(base, initialEpoch);
	}

	/**
	 * Constructor
	 */
	public MultiVersionMeasureHierarchy(IHierarchyInfo info, Collection<? extends IMeasureMember> members,
			Set<String> drillthroughColumns) {
		// Create the base
		this(new MeasureHierarchy(info, members));
	}

	@Override
	protected MeasureHierarchyTransaction createNewTransaction() {
		// Each transaction is opened on the shared base object, the same one every version below
		// is built from.
		return new MeasureHierarchyTransaction((MeasureHierarchy) base);
	}

	@Override
	protected MeasureHierarchyVersion createVersion(IEpoch epoch, MeasureHierarchyTransaction transaction) {
		// The transaction argument is not read. The version is built from base, and its
		// constructor then builds its own hierarchy from the base's info and members as they are
		// at this call.
		return new MeasureHierarchyVersion(epoch, (MeasureHierarchy) base);
	}

	/**
	 * Leaves the given range untouched, so nothing is released when versions are reported as
	 * deallocated.
	 */
	@Override
	public void discard(IRangeUnion.Range deallocatedVersions) {
		// No auto-gc
	}

	/**
	 * Both epochs are ignored: getRange(3, 7) and getRange(0, 0) return the same base object.
	 */
	@Override
	public IMeasureHierarchy getRange(long fromEpoch, long toEpoch) {
		// No versioning: the base is returned.
		return (IMeasureHierarchy) base;
	}

	@Override
	public List<? extends IMeasureLevel> getLevels() {
		// The cast holds for versions made by createVersion, which only builds
		// MeasureHierarchyVersion instances. The same cast is repeated in each member read below.
		return ((MeasureHierarchyVersion) getMostRecentVersion()).getLevels();
	}

	@Override
	public IMeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
		return ((MeasureHierarchyVersion) getMostRecentVersion()).cloneWithMembers(members);
	}

	@Override
    public boolean isEmpty() {
        return ((MeasureHierarchyVersion) getMostRecentVersion()).isEmpty();
    }

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return ((MeasureHierarchyVersion) getMostRecentVersion()).retrieveMembers();
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(int depth) {
		return ((MeasureHierarchyVersion) getMostRecentVersion()).retrieveMembers(depth);
	}

	public List<? extends IMeasureMember> retrieveMembers(String[] stringPath) {
		return ((MeasureHierarchyVersion) getMostRecentVersion()).retrieveMembers(stringPath);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(Object[] objectPath) {
		return ((MeasureHierarchyVersion) getMostRecentVersion()).retrieveMembers(objectPath);
	}

	@Override
    public int getOrdinal() {
        // Identity data such as the ordinal comes from base, not from the most recent version's
        // underlying hierarchy.
        return ((MeasureHierarchy) base).getOrdinal();
    }

	@Override
	public String getName() {
		return ((MeasureHierarchy) base).getName();
	}

	@Override
	public Properties getProperties() {
		return ((MeasureHierarchy) base).getProperties();
	}

    public String getType() {
        return "Measures";
    }

    @Override
    public String toString() {
        return getName();
    }

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return ((MeasureHierarchy) base).getHierarchyInfo();
	}
}
