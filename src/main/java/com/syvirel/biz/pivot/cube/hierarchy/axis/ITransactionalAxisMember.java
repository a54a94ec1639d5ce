package com.syvirel.biz.pivot.cube.hierarchy.axis;

import java.util.Map;

/**
 * A parent axis member contains other members in this representation.
 * <p>
 * It is a parent in one or several hierarchies and has its own coordinates given by the discriminator.
 * 
 */
public interface ITransactionalAxisMember extends IParentAxisMember {

	/**
	 * Returns the number of contributors contributing on this member.
	 * 
	 * Used for ranged queries. When contributors are all removed, then we know the associated data
	 * is to be erased
	 * 
	 * @return number of contributors on this member.
	 */
	long getContributorsCount();

	/** {@inheritDoc} */
	@Override
	Map<Object, ? extends ITransactionalAxisMember> getChildren();

	/** {@inheritDoc} */
	@Override
	ITransactionalAxisMember retrieveChild(String discriminator);

	/** {@inheritDoc} */
	@Override
	ITransactionalAxisMember clone();

	/**
	 * Get the deepest level on members in the hierarchy of this member.
	 * 
	 * This deepest is the length of the longest path from this member to one of
	 * its leaf.
	 * 
	 * This method is used by hierarchy to calculate their total depth.
	 * 
	 * @return deepest level.
	 */
	public int getDeepestLevel();

}
