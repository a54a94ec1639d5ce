package com.syvirel.pivot.mdx.meta;

/**
 * A member that exists as such: a member of the cube or a calculated member.
 */
public interface IMdxFixedMember extends IMdxMember {

	/**
	 * Narrows the return type: the parent of a fixed member is itself a fixed member.
	 */
	@Override
	IMdxFixedMember getParent();

	/** @return true for a calculated member */
	boolean isCalculated();

}
