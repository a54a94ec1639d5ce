package com.syvirel.pivot.mdx.meta;

/**
 * A property of the members: intrinsic (MEMBER_CAPTION, LEVEL_NUMBER ...) or given by a level.
 */
public interface IMdxMemberProperty extends IMdxOlapElement {

	/** @return the level the property belongs to, null for the properties of every level */
	IMdxLevel getLevel();

	/**
	 * @param member a member
	 * @return the value of the property for that member
	 */
	Object getValue(IMdxMember member);

}
