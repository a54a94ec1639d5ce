package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

/**
 * The default member of a hierarchy that holds no member in the version read (a cube that has
 * received no data, or has not started): a member of the first level named
 * {@link IMdxHierarchy#getDefaultMemberNameWhenEmpty()}, where the first contribution puts the
 * member of an ALL level. Cells at that member are read from the cube as at any member.
 */
public class EmptyHierarchyMember extends AMdxFixedMember<IMdxFixedMember> {

	/**
	 * @param hierarchy a hierarchy without member
	 */
	public EmptyHierarchyMember(IMdxHierarchy hierarchy) {
		super(hierarchy);
	}

	@Override
	public Object getDiscriminator() {
		// Every empty member of the same hierarchy is equal to every other one: no parent, not
		// calculated, and the same discriminator.
		return hierarchy.getDefaultMemberNameWhenEmpty();
	}

	@Override
	public boolean isCalculated() {
		return false;
	}

}
