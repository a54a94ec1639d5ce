/*
 * Gives a view of one axis hierarchy at a single epoch over a shared AxisHierarchyBase that holds
 * the members. Name, ordinal, properties and levels come from the base and its hierarchy info.
 * Each member query passes the base an epoch predicate built once from the epoch id, then checks
 * the volatile discard flag before returning. Once markAsDiscarded has run, every later query
 * throws DiscardedEpochException. The empty flag and the per-level leaf flags belong to this
 * version alone: they start as true and all false, and only subclasses or this package change
 * them.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Implementation of {@link IAxisHierarchyVersion} interface
 * and {@link ABasedVersion} abstract class
 * for an axis hierarchy.
 * 
 */
public class AxisHierarchyVersion extends ABasedVersion<AxisHierarchyVersion,AxisHierarchyBase, IAxisHierarchyTransaction>
	implements
		IAxisHierarchyVersion,
		IHierarchyVersion,
		IDiscardableVersion
{
	/** Serial version UID  */
	private static final long serialVersionUID = -7284981326701551581L;
	
	//============ Start of Variables to restore ============
	
	/** Boolean flag indicating that this hierarchy is empty */
	protected boolean isEmpty = true;
	
	/** Boolean flag array indicating if each level has mdx leaf member*/
	protected final boolean[] hasMdxLeafMember;
	
	 //============= End of Variables to restore ==============
	
	/**
	 * Epoch predicate of the version.
	 */
	protected final Predicate<IMultiVersionAxisMember> epochPredicate;



	/**
	 * Creates an axis hierarchy version
	 * @param base axis hierarchy base
	 * @param epoch epoch of the version 
	 */
	public AxisHierarchyVersion(AxisHierarchyBase base, IEpoch epoch) {
		// The superclass keeps the epoch and base, and getBase must return the base before the
		// array below can be sized from it.
		super(epoch, base);
		
		// One slot per entry of the base's mdxLeafMemberCount, so level ordinals index it
		// directly; Java sets every slot to false.
		hasMdxLeafMember = new boolean[getBase().mdxLeafMemberCount.length];
		// Built once from the epoch id and reused by every query, so each call filters the base's
		// members for this epoch alone.
		epochPredicate = new AxisHierarchyBase.EpochPredicate(epoch.getId());
	}

	/**
	 * There is no range check: an ordinal below zero or at or past the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean hasMdxLeafMember(int lvlOrdinal) {
		return hasMdxLeafMember[lvlOrdinal];
	}
	
	@Override
	public AxisHierarchyBase getBase() {
		// The cast assumes the superclass field holds the AxisHierarchyBase given to the
		// constructor.
		return (AxisHierarchyBase) base;
	}
	
	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return getBase().getHierarchyInfo();
	}
	
	@Override
	public int getOrdinal() {
		return getHierarchyInfo().getOrdinal();
	}
	
	@Override
	public String getName() {
		return getHierarchyInfo().getName();
	}

	@Override
	public Properties getProperties() {
		return getHierarchyInfo().getProperties();
	}

	@Override
	public List<? extends ILevel> getLevels() {
		return getBase().getLevels();
	}
	
	@Override
	public boolean isEmpty() {
		return isEmpty;
	}
	
	/**
	 * Protected, so only subclasses or this package set it; isEmpty stays true until they do.
	 */
	protected void setEmpty(boolean empty) {
		this.isEmpty = empty;
	}
	
	// ===============================================================================================================

	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		// The result is read first and the flag checked after, so a discard that lands while the
		// base is being read still makes the call throw instead of returning the result.
		final List<? extends IAxisMember> result = getBase().retrieveMembers(epochPredicate, depth);
		assertNotDiscarded();
		return result;
	}

	public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
		final List<? extends IAxisMember> result = getBase().retrieveMembers(epochPredicate, stringPath);
		assertNotDiscarded();
		return result;
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] objectPath) {
		final List<? extends IAxisMember> result = getBase().retrieveMembers(epochPredicate, objectPath);
		assertNotDiscarded();
		return result;
	}

	@Override
	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		final IAxisMember result = getBase().getChild(epochPredicate, parent, discriminator);
		assertNotDiscarded();
		return result;
	}

	@Override
	public IAxisMember retrieveChild(IAxisMember parent, String name) {
		final IAxisMember result = getBase().retrieveChild(epochPredicate, parent, name);
		assertNotDiscarded();
		return result;
	}
	
	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		final List<? extends IAxisMember> result = getBase().getChildren(epochPredicate, parent);
		assertNotDiscarded();
		return result;
	}

	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
		final Iterator<? extends IAxisMember> result = getBase().getChildrenIterator(epochPredicate, parent);
		assertNotDiscarded();
		return result;
	}

	/**
	 * The estimate counts only members that pass this epoch's predicate, and it is discarded with
	 * a throw if the version was discarded.
	 */
	public int estimateLevelCardinality(int levelOrdinal) {
		final int result = getBase().estimateLevelCardinality(epochPredicate, levelOrdinal);
		assertNotDiscarded();
		return result;
	}

	/**
	 * Estimates the number of children of a member
	 * @param parent parent member
	 * @return the number of children of a member
	 */
	public int estimateChildren(IAxisMember parent) {
		final int result = getBase().estimateChildren(epochPredicate, parent);
		assertNotDiscarded();
		return result;
	}
	
	// =================================================================================================================
	
	protected volatile boolean isDiscarded = false;
	
	@Override
	public void markAsDiscarded() {
		// The field is volatile, so readers on other threads see the change. Nothing here clears
		// it, so the version stays unusable from then on.
		this.isDiscarded = true;
	}
	
	@Override
	public IAxisHierarchy cloneWithMembers(final List<? extends IMember> members) {
		// This version never supports the call and always throws, with the hierarchy name as the
		// message.
		throw new UnsupportedOperationException(getHierarchyInfo().getName());
	}
	
	protected void assertNotDiscarded() {
		if (isDiscarded) {
			// The epoch id in the message tells which version was discarded.
			throw new DiscardedEpochException("The version at epoch " + getEpochId() + " has been discarded.");
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		// The epoch is appended through its own toString, and the hierarchy info is appended the
		// same way after it.
		b.append(" (epoch=").append(epoch);
		b.append(", info=").append(getHierarchyInfo());
		b.append(')');

		return b.toString();
	}


}
