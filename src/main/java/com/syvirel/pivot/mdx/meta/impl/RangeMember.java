package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.Objects;

/**
 * Stands for all the members of a level, or for the members of a level under a given member.
 */
public class RangeMember implements IMdxMember {

	/** The level of the members. */
	protected final IMdxLevel level;

	/** The member they are under, null for all the members of the level. */
	protected final IMdxFixedMember ancestor;

	/**
	 * @param level the level of the members
	 * @param ancestor the member they are under, null for all the members of the level
	 */
	public RangeMember(IMdxLevel level, IMdxFixedMember ancestor) {
		this.level = level;
		this.ancestor = ancestor;
	}

	/** @return the member the range is under, null for all the members of the level */
	public IMdxFixedMember getAncestor() {
		return ancestor;
	}

	@Override
	public IMdxHierarchy getHierarchy() {
		return level.getHierarchy();
	}

	@Override
	public IMdxLevel getLevel() {
		return level;
	}

	/** @return the ancestor when it is on the level above, null otherwise */
	@Override
	public IMdxMember getParent() {
		// The ancestor counts as parent only when it is on the level just above. For example, for
		// level ordinal 2 the ancestor must have depth 2 (level 1).
		return ancestor != null && ancestor.getDepth() == level.getOrdinal() ? ancestor : null;
	}

	@Override
	public int getDepth() {
		// Same convention as fixed members: level ordinal 0 is depth 1.
		return level.getOrdinal() + 1;
	}

	@Override
	public Object getDiscriminator() {
		return null;
	}

	@Override
	public String getName() {
		return "*";
	}

	@Override
	public String getUniqueName() {
		// For example, an ancestor [Geo].[Europe] gives [Geo].[Europe].[*]. Without an ancestor,
		// the level's unique name is used instead.
		return (ancestor != null ? ancestor.getUniqueName() : level.getUniqueName()) + ".[*]";
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the level and the ancestor. Two ranges with null ancestors on the same level
		// are equal.
		return obj instanceof RangeMember && ((RangeMember) obj).level.equals(level)
				&& Objects.equals(((RangeMember) obj).ancestor, ancestor);
	}

	@Override
	public int hashCode() {
		return level.hashCode() * 31 + Objects.hashCode(ancestor);
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

}
