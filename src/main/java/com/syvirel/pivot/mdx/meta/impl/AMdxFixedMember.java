package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;

import java.util.Objects;

/**
 * Base of the fixed members: the member sits in a hierarchy, under an optional parent, on the
 * level below its parent's. Two fixed members are equal when they have the same hierarchy and
 * the same path of discriminators.
 *
 * @param <T> the type of the parent
 */
public abstract class AMdxFixedMember<T extends IMdxFixedMember> implements IMdxFixedMember {

	/** Hierarchy of the member. */
	protected final IMdxHierarchy hierarchy;

	/**
	 * @param hierarchy the hierarchy of the member
	 */
	public AMdxFixedMember(IMdxHierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	@Override
	public IMdxHierarchy getHierarchy() {
		return hierarchy;
	}

	/** @return null: a member with no parent is on the first level */
	@Override
	public T getParent() {
		return null;
	}

	@Override
	public int getDepth() {
		final IMdxFixedMember parent = getParent();
		// Walks up the whole parent chain, so the cost grows with depth.
		return parent == null ? 1 : parent.getDepth() + 1;
	}

	@Override
	public IMdxLevel getLevel() {
		final int levelCount = hierarchy.getLevelCount();
		// The depth is clamped to the level count, so a member deeper than the last level reports
		// the last level. For example, with 3 levels, depth 1 gives level 0 and depth 5 gives
		// level 2.
		return hierarchy.getLevel(Math.min(getDepth(), levelCount) - 1);
	}

	@Override
	public String getName() {
		return String.valueOf(getDiscriminator());
	}

	@Override
	public String getUniqueName() {
		return Members.uniqueName(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IMdxFixedMember)) {
			return false;
		}
		final IMdxFixedMember o = (IMdxFixedMember) obj;
		// The parents are compared recursively, which compares the whole discriminator path. A
		// calculated member never equals a cube member with the same name and parent.
		return o.getHierarchy().getOrdinal() == hierarchy.getOrdinal() && isCalculated() == o.isCalculated()
				&& Objects.equals(getDiscriminator(), o.getDiscriminator()) && Objects.equals(getParent(), o.getParent());
	}

	@Override
	public int hashCode() {
		final Object d = getDiscriminator();
		final IMdxFixedMember p = getParent();
		// Uses only the hierarchy ordinal, the discriminator and the parent, so members equal
		// under equals() get the same hash. The calculated flag is left out, which is allowed.
		return (hierarchy.getOrdinal() * 31 + (d == null ? 0 : d.hashCode())) * 31 + (p == null ? 0 : p.hashCode());
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

}
