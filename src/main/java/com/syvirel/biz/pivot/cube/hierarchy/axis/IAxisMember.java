package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;

/**
 * Interface of the members used in hierarchies.
 * 
 * 
 */
public interface IAxisMember extends IMember {

	/**
	 * This value is used as the discriminator of the leaf members containing the values of the
	 * measures. This simulates a new level without modifying the level hierarchy.
	 */
	public static final String DATA_MEMBER_DISCRIMINATOR = "_DATAMEMBER_";

	/**
	 * Returns the member's discriminator. It is used both to identify equivalent members in a parent
	 * member (eg: in a Map) to be sure that member that end up in the same parent member are
	 * always equals.
	 * 
	 * @return the discriminator
	 */
	Object getDiscriminator();

	/**
	 * Returns the parent member.
	 * 
	 * @return the parent member
	 */
	IAxisMember getParent();

	/**
	 * Returns the path of the member as an Object array.<br>
	 * <br>
	 * Can return a String array or a custom object array. However, in order to keep a certain level of
	 * consistency the following classes are expected to be put in the objects:
	 * <ul>
	 * <li>null value</li>
	 * <li>String</li>
	 * <li>Number</li>
	 * <li>Boolean</li>
	 * <li>LocalDate and LocalDateTime</li>
	 * <li>Object[]</li>
	 * </ul>
	 * 
	 * They are the classes supported as level fields, ie they can be converted to strings accurately
	 * using the formatting utilities.
	 * 
	 * @return the path
	 */
	Object[] getObjectPath();

	/**
	 * Returns the member's depth in the hierarchy.</br>
	 * NOTE : The depth of the level represents the depth of the members in the level, not counting
	 * eventually the 'ALL' level. For exemple, if D1 is at level 0, this method must return level
	 * 0. If D1 is at level 1, it must return level 1.
	 * 
	 * @return the depth (starting at 0 from the root node)
	 */
	int getDepth();

	/** {@inheritDoc} */
	@Override
	IAxisMember clone();

}
