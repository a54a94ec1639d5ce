/*
 * Presents a read-only view of an axis hierarchy limited to the epochs fromEpoch through toEpoch;
 * MultiVersionAxisHierarchy.getRange creates it over its own base. Member queries go to the shared
 * AxisHierarchyBase along with one RangeEpochPredicate, so a member is visible when any of its
 * lifetime ranges overlaps the window. Levels, name, properties and ordinal are read from the base
 * without any epoch filtering. Nothing in this view writes to the base.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.util.IRangeUnion.Range;
import com.selsaren.util.impl.RangeUtil;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Class representing a filtered view of an axis hierarchy on a range of epochs.
 *
 */
public class RangeAxisHierarchy implements IAxisHierarchy {

	/** serial version UID. */
	private static final long serialVersionUID = -1746245651074115325L;

	/** The underlying axis hierarchy base. */
	protected final AxisHierarchyBase base;
	
	/** The lower epoch to be included. **/
	protected final long fromEpoch;
	
	/** The upper epoch to be included. **/
	protected final long toEpoch;
	
	/** The epoch predicate when it's the same for an hierarchy. */
	final protected Predicate<IMultiVersionAxisMember> epochPredicate;

	public RangeAxisHierarchy(AxisHierarchyBase underlyingBase, long fromEpoch, long toEpoch) {
		this.base = underlyingBase;
		this.fromEpoch = fromEpoch;
		this.toEpoch = toEpoch;
		// The bounds are final, so one predicate is built here and reused by every query instead
		// of being created per call.
		this.epochPredicate = new RangeEpochPredicate(fromEpoch, toEpoch);
	}
	
	@Override
	public int getOrdinal() {
		return this.getHierarchyInfo().getOrdinal();
	}

	@Override
	public List<? extends ILevel> getLevels() {
		// Levels come straight from the base, so every epoch window sees the same levels.
		return this.base.getLevels();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return base.getHierarchyInfo();
	}

	@Override
	public String getName() {
		return getHierarchyInfo().getName();
	}

	@Override
	public Properties getProperties() {
		return getHierarchyInfo().getProperties();
	}

	protected List<ILevelInfo> getLevelInfo_2() {
		return this.base.getLevelInfo();
	}

	// Querying
	
	@Override
	public boolean isEmpty() {
		// Only the root's direct children are tested: the view counts as empty when none of them
		// overlaps the window, whatever deeper members hold.
		Iterator<? extends IAxisMember> it = AxisHierarchyBase.getChildrenIterator(this.base.rootAxisMember, epochPredicate);
		return !it.hasNext();
	}
	
	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		return base.retrieveMembers(epochPredicate, depth);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] objectPath) {
		return base.retrieveMembers(epochPredicate, objectPath);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
		return base.retrieveMembers(epochPredicate, stringPath);
	}

	@Override
	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		return base.getChild(epochPredicate, parent, discriminator);
	}

	@Override
	public IAxisMember retrieveChild(IAxisMember parent, String name) {
		return base.retrieveChild(epochPredicate, parent, name);
	}

	@Override
	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		return base.getChildren(epochPredicate, parent);
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
		return base.getChildrenIterator(epochPredicate, parent);
	}

	@Override
	public int estimateLevelCardinality(int levelOrdinal) {
		return base.estimateLevelCardinality(epochPredicate, levelOrdinal);
	}
	
	@Override
	public int estimateChildren(IAxisMember parent) {
		return base.estimateChildren(epochPredicate, parent);
	}
	
	@Override
	public boolean hasMdxLeafMember(int lvlOrdinal) {
		// The base keeps an array of epoch ranges for each level. The level has an MDX leaf member
		// in this view when any of those ranges meets the inclusive window.
		Range[] ranges = base.hasMdxLeafMember.get(lvlOrdinal);
		return RangeUtil.intersect(ranges, this.fromEpoch, this.toEpoch);
	}

	/**
	 * Epoch predicate.
	 */
	protected static class RangeEpochPredicate implements Predicate<IMultiVersionAxisMember> {
		
		protected final long fromEpoch;
		protected final long toEpoch;
		
		public RangeEpochPredicate(long fromEpoch, long toEpoch) {
			this.fromEpoch = fromEpoch;
			this.toEpoch = toEpoch;
		}
		
		@Override
		public boolean test(IMultiVersionAxisMember objectToTest) {
			// Both bounds are inclusive. A member living over [10, Long.MAX_VALUE] passes for a
			// window of 5 to 12, since 5 ≤ MAX and 10 ≤ 12. That case is settled on its latest
			// range without scanning older ones.
			return objectToTest.exists(fromEpoch, toEpoch);
		}
	}

	@Override
	public IAxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		// Every call throws, so this view cannot build a hierarchy from a chosen member list.
		throw new UnsupportedOperationException();
	}
}
