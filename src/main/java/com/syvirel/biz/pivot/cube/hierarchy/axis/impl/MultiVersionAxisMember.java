package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.util.IRangeUnion.Range;
import com.selsaren.util.impl.RangeUtil;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.fwk.ordering.IComparator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Multi-version axis member implementation, capable of recording its live duration throughout the versions.
 */
public class MultiVersionAxisMember implements IMultiVersionAxisMember {
	
	/** Unsafe region for CAS on children count. */
	static final long CHILDREN_COUNT_OFFSET = UnsafeUtil.getFieldOffset(MultiVersionAxisMember.class, "childrenCount");
	
	/** Unsafe region for CAS on ranges. */
	static final long RANGES_OFFSET = UnsafeUtil.getFieldOffset(MultiVersionAxisMember.class, "ranges");
	
	/** Dummy range used to mark obsolete members. */
	protected static final Range OBSOLETE_RANGE = new Range(-1L, -1L);

	// Members
	
	/** Corresponding axis member. */
	protected final IAxisMember underlying;
	
	/** Parent of current member *in the same tree*. Note: the parent might not be the matching MultiVersionAxisMember of the underlying's parent. */
	protected final MultiVersionAxisMember parent;
	
	/** Epochs that represent the member's lifecycle. */
	protected volatile Range[] ranges;
	
	/** Sorted map of children - can derived directly from the {@link #underlying}'s children. */
	protected final Map<Object, MultiVersionAxisMember> children;
	
	/** The modification count of observed values. Used for optimistic locking (not volatile because only written by the transaction thread). */
	protected long contributorsCount = 0;
	
	/** Total number of active children. */
	protected volatile int childrenCount = 0;
	
	/** Last known value of childrenCount. Used to detect events necessitating refreshing the caches. */
	protected int latestChildrenCount = 0;
	
	/**
	 * Constructor.
	 * 
	 * @param discriminator The member discriminator.
	 * @param name The member name.
	 * @param epoch The epoch at which the member is created.
	 * @param levelInfo Its level info.
	 * @param parent Its parent.
	 * @param comparator Comparator used to build bushy trees.
	 * @param deepestLevelOrdinal An int representing that all branching operations occur at level lower than this ordinal. Therefore leaves can be discarded.
	 */
	public MultiVersionAxisMember(final Object discriminator, final String name, final long epoch, final ILevelInfo  levelInfo, final MultiVersionAxisMember parent, final IComparator<Object> comparator, final int deepestLevelOrdinal) {
		// The underlying member's parent is the parent's underlying member. A root member has no
		// parent here, so its underlying parent is null.
		final IAxisMember parentId = (null == parent) ? null : parent.getUnderlying();
		this.underlying = new AxisMember(discriminator, name, levelInfo, parentId);
		this.parent = parent;
		// In order to save memory, we do not provide a children map if this member cannot have descendants of interest.
		if (this.underlying.getLevelInfo().getOrdinal() < deepestLevelOrdinal) {
			// Children are kept sorted by the given comparator and can be read while another
			// thread adds or removes them.
			this.children = new ConcurrentSkipListMap<>(comparator);
		} else {
			// This map cannot be modified, so members at or below deepestLevelOrdinal must never
			// receive children.
			this.children = Collections.emptyMap();
		}

		// A new member lives from its epoch with an open end. For example, epoch 5 gives the
		// single range [5, Long.MAX_VALUE].
		this.ranges = new Range[] { new Range(epoch, Long.MAX_VALUE) };
	}
	
	@Override
	public IAxisMember getUnderlying() {
		return this.underlying;
	}

	@Override
	public IMultiVersionAxisMember getParent() {
		return this.parent;
	}
	
	@Override
	public boolean exists(long epoch) {
		// The volatile field is read once, so the whole check works on one array even if another
		// thread swaps in a new one.
		Range[] array = this.ranges;
		// The last period is current :).
		Range latest = array[array.length - 1];
		if (latest.contain(epoch)) {
			return true;
		} else if (array.length == 1) {
			return false;
		} else {
			return RangeUtil.contains(array, epoch);
		}
	}
	
	@Override
	public boolean exists(long fromEpoch, long toEpoch) {
		Range[] array = this.ranges;
		// The last period is current :).
		Range latest = array[array.length - 1];
		// Ranges are kept in ascending order, so if the window starts after the latest range ends,
		// no earlier range can match. Bounds are inclusive: latest [5, MAX] with window [3, 4]
		// falls through to the earlier ranges.
		if (fromEpoch <= latest.to) {
			if (latest.from <= toEpoch) {
				return true;
			} else if (array.length == 1) {
				return false;
			} else {
				return RangeUtil.intersect(array, fromEpoch, toEpoch);
			}
		}
		return false;
	}
	
	/**
	 * Relevant return of {@link MultiVersionAxisMember#tryEnsureExist(long)}
	 *
	 */
	protected enum MemberState {
		ALREADY_EXISTS,
		CREATED,
		IS_OBSOLETE
	}
	
	/**
	 * Ensure the current member exists from the given epoch. No effect if the member already exists.
	 * 
	 * @param epoch The epoch at which to start the member's lifespan. 
	 * @return {@link MemberState#CREATED} if the member has been created, {@link MemberState#ALREADY_EXISTS} if it already existed, {@link MemberState#IS_OBSOLETE} if it is obsolete.
	 */
	protected MemberState tryEnsureExist(long epoch) {
		// A new period is appended only when the latest period has already ended before the epoch.
		// An open latest period means the member already exists.
		Range range = getLatestRange();
		
		if (range.to < epoch) {
			while (true) {
				Range[] array = this.ranges;
				// OBSOLETE_RANGE at index 0 means discard left no live range. Such a member is
				// never revived.
				if (-1l == array[0].from) {
					return MemberState.IS_OBSOLETE;
				}
				
				// Published arrays are never changed in place. A copy is swapped in by CAS, and a
				// lost race retries with the fresh array.
				Range[] newArray = Arrays.copyOf(array, array.length + 1);
				newArray[array.length] = new Range(epoch, Long.MAX_VALUE);
				if (compareAndSwapRanges(this, array, newArray))
					break;
			}
			return MemberState.CREATED;
		}
		return MemberState.ALREADY_EXISTS;
	}
	
	/**
	 * Removes all epoch ranges after the end epoch. Might discard some ranges.
	 * 
	 * @param epoch The end epoch, i.e. the epoch after which the member becomes invalid.
	 * @return whether the member has become empty (no active epoch remaining).
	 */
	protected boolean setEndEpoch(long epoch) {
		while (true) {		
			Range[] array = this.ranges;
			int latestIndex = array.length - 1;
			Range latest = array[latestIndex];
			
			final Range[] newArray;
			// Example: latest [5, MAX] with end epoch 8 becomes [5, 7]. When the end epoch equals
			// latest.from, that period covers no epoch and is dropped. If it is the only period,
			// ranges are left unchanged and true is returned.
			if (latest.from < epoch) {
				assert (Long.MAX_VALUE == latest.to) : this.toString() + " endEpoch=" + epoch;
				// Update last period
				newArray = Arrays.copyOf(array, array.length);
				newArray[latestIndex] = new Range(latest.from, epoch - 1);
			} else {
				assert (epoch == latest.from) : this.toString() + " endEpoch=" + epoch;
				if (array.length == 1) {
					// Obsolete member 
					return true;
				}
				// Discard last period
				newArray = Arrays.copyOf(array, array.length - 1);
			}
			
			if (compareAndSwapRanges(this, array, newArray)) {
				return false;
			}
		}
	}
	
	/**
	 * The array is never empty: the constructor puts one range, setEndEpoch keeps the last one,
	 * and discard substitutes OBSOLETE_RANGE.
	 */
	protected Range getLatestRange() {
		Range[] array = this.ranges;
		return array[array.length - 1];
	}
	
	// Children management
	
	@Override
	public IMultiVersionAxisMember getChild(Object discriminator) {
		return this.children.get(discriminator);
	}
	
	public IMultiVersionAxisMember retrieveChild(long epoch, String name) {
		// Children are scanned linearly by name. The first child with that name decides the
		// result, even when it does not exist at the epoch.
		for (MultiVersionAxisMember mvChild : children.values()) {
			if (mvChild.getUnderlying().getName().equals(name)) {
				return mvChild.exists(epoch) ? mvChild : null;
			}
		}
		return null;
	}

	@Override
	public Collection<? extends IMultiVersionAxisMember> getChildren() {
		return this.children.values();
	}
	
	@Override
	public int getChildrenCount() {
		// the optimistic locking is done by the caller
		return childrenCount;
	}
	
	/**
	 * Leaf status depends on the epoch. This is an expensive method.
	 * 
	 * @param epoch the epoch to filter children with.
	 * @return whether this member has no active children at this epoch.
	 */
	public boolean isLeaf(long epoch) {
		// a few optimizations in order to discover that we have no children
		// without iterating
		if (children.isEmpty()) {
			return true;
		}

		// Every child may be checked, which is why this is costly.
		for (MultiVersionAxisMember child : children.values()) {
			if (child.exists(epoch)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes all {@link Range} that are <b>contained</b> in the given range.
	 * 
	 * @param deallocatedVersions The range to remove.
	 * @return <code>true</code> if the current member can be deleted (no relevant ranges left)
	 */
	public boolean discard(Range deallocatedVersions) {
		boolean discard = false;
		while (true) {
			Range[] array = this.ranges;
			Range[] newArray = RangeUtil.discard(array, deallocatedVersions);
			// The same array returned means nothing was removed, so there is nothing to swap. Null
			// means no range is left.
			if (array != newArray) {
				if (null == newArray) {
					// Obsolete
					newArray = new Range[] { OBSOLETE_RANGE };
					discard = true;
				} else {
					discard = false;
				}
				if (compareAndSwapRanges(this, array, newArray)) {
					break;
				}
			} else {
				// Early exit
				break;
			}
		}

		if (discard) {
			// We can try to remove the full subtree if all descendants are marked as obsolete.
			// This operation cannot be done by the container. Indeed: a member should be able to observe that it has no valid ranges left,
			// and thus doesn't exist anymore, even if one of its descendants is still alive, so that the query API doesn't return the member in the current epoch
			return true;
		}

		// Children are only visited when this member survives. Removing entries while iterating a
		// ConcurrentSkipListMap view does not throw.
		for (MultiVersionAxisMember child : this.children.values()) {
			boolean canBeRemoved = child.discard(deallocatedVersions);
			if (canBeRemoved) {
				removeChild(child);
			}
		}

		return false;
	}
	
	/**
	 * Registers the member as a child of the current node.
	 * 
	 * <p> Does nothing if already present.
	 * @param newMember the member to register.
	 */
	public void addChild(final MultiVersionAxisMember newMember) {
		// The count grows only for a new discriminator. Replacing an entry under an existing key
		// leaves the count unchanged.
		if (null == this.children.put(newMember.getUnderlying().getDiscriminator(), newMember)) {
			// The member was not already registered.

			// Atomically increment the children count, see CHILDREN_COUNT_OFFSET
			int current;
			// This retries until no other update slipped in between the read and the swap.
			do {
				current = childrenCount;
			} while (!UnsafeUtil.compareAndSwapInt(this, CHILDREN_COUNT_OFFSET, current, current + 1));
		}
	}

	/**
	 * Unregisters a child from the current member.
	 * 
	 * @param child the child to unregister.
	 */
	public void removeChild(final MultiVersionAxisMember child) {
		// The two-argument remove succeeds only if the key still maps to this exact instance.
		// Otherwise the count is left alone.
		if (((ConcurrentSkipListMap<Object, MultiVersionAxisMember>) this.children).remove(child.getUnderlying().getDiscriminator(), child)) {
			// in order to update value we perform a custom CAS, see CHILDREN_COUNT_OFFSET
			int current;
			do {
				current = childrenCount;
			} while (!UnsafeUtil.compareAndSwapInt(this, CHILDREN_COUNT_OFFSET, current, current - 1));
		}
	}

	public int getDepth() {
		return this.underlying.getDepth();
	}
	
	/**
	 * Equality and hashing are identity-based, and equals cannot be overridden further.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public final boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MultiVersionAxisMember [underlying=");
		builder.append(Arrays.toString(this.underlying.getObjectPath()));
		builder.append(", contributorsCount=");
		builder.append(this.contributorsCount);
		builder.append(", ranges=");
		builder.append(Arrays.toString(this.ranges));
		builder.append(']');
		return builder.toString();
	}
	
	/**
	 * Compare and swap on ranges.
	 * @param member the target.
	 * @param expected the expected value.
	 * @param updated the updated value.
	 * @return whether the atomic operation worked.
	 */
	protected static final boolean compareAndSwapRanges(MultiVersionAxisMember member, Range[] expected, Range[] updated) {
		// The CAS compares array references, not contents, so callers must pass the exact array
		// they read.
		return UnsafeUtil.compareAndSwapObject(member, RANGES_OFFSET, expected, updated);
	}
}
