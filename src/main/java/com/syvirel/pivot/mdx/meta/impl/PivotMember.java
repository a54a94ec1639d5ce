package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;

/**
 * A member of the cube: wraps a member of an axis hierarchy or a measure.
 */
public class PivotMember extends AMdxFixedMember<IMdxFixedMember> implements IMdxPivotMember {

	/** The member of the cube version. */
	protected final IMember member;

	/** The parent, null on the first level. */
	protected final PivotMember parent;

	/**
	 * @param hierarchy the hierarchy
	 * @param member the member of the cube version
	 * @param parent its parent, null on the first level
	 */
	public PivotMember(MdxHierarchy hierarchy, IMember member, PivotMember parent) {
		super(hierarchy);
		this.member = member;
		this.parent = parent;
	}

	@Override
	public IMember getActivePivotMember() {
		return member;
	}

	@Override
	public PivotMember getParent() {
		return parent;
	}

	@Override
	public int getDepth() {
		// Axis members sit one deeper than their own depth. Any other member, such as a measure,
		// is at depth 1.
		if (member instanceof IAxisMember) {
			return ((IAxisMember) member).getDepth() + 1;
		}
		return 1;
	}

	@Override
	public IMdxLevel getLevel() {
		// The level ordinal is depth minus one: depth 1 is level 0.
		return hierarchy.getLevel(getDepth() - 1);
	}

	@Override
	public Object getDiscriminator() {
		if (member instanceof IAxisMember) {
			return ((IAxisMember) member).getDiscriminator();
		}
		// Members that are not axis members are told apart by name.
		return member.getName();
	}

	@Override
	public String getName() {
		return member.getName();
	}

	@Override
	public boolean isCalculated() {
		return false;
	}

}
