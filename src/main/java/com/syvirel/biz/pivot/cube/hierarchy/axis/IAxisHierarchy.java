package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.Iterator;
import java.util.List;

/**
 * An axis hierarchy is a hierarchy with integrated coordinate service. It is used in axis
 * dimensions.
 * 
 * 
 */
public interface IAxisHierarchy extends IHierarchy {

	/**
	 * Retrieves the member at the given {@link ILevelInfo depth}, if the members are available.
	 * 
	 * @param level
	 *            the {@link ILevelInfo depth} at which to retrieve the members
	 * @return the element
	 */
	@Override
	List<? extends IAxisMember> retrieveMembers(int level);

	/**
	 * Retrieves the member identified by the given path, if this member is available.
	 * 
	 * @param path
	 *            an object array that is a valid path in the hierarchy (the length of the path
	 *            can't be greater than the number of levels)
	 * @return the member
	 */
	@Override
	List<? extends IAxisMember> retrieveMembers(Object[] path);

	/**
	 * Retrieves the members at the given path, if those members are available.
	 * 
	 * @param path the path to lookup
	 * @return The member at the given path, <code>null</code> if none.
	 */
	@Override
	List<? extends IAxisMember> retrieveMembers(String[] path);

	/** {@inheritDoc} */
	@Override
	IAxisHierarchy cloneWithMembers(List<? extends IMember> members);

	/**
	 * Returns the child member from the parent member and the given discriminator if any
	 * 
	 * @param parent
	 *            the parent member
	 * 
	 * @param discriminator
	 *            the discriminator of the child member
	 * 
	 * @return the child member if existing, null otherwise
	 */
	IAxisMember getChild(IAxisMember parent, Object discriminator);

	/**
	 * Returns the child member from the parent member, the given name and current thread version
	 * 
	 * @param parent
	 *            the parent member
	 * 
	 * @param name
	 *            the name of the child member
	 * 
	 * @return the child member if existing, null otherwise
	 */
	IAxisMember retrieveChild(IAxisMember parent, String name);

	/**
	 * Returns the children member from the parent member and current thread version
	 * 
	 * @param parent
	 *            the parent member
	 * 
	 * @return the children members of the parent member or null if it is a leaf.
	 */
	List<? extends IAxisMember> getChildren(IAxisMember parent);

	/**
	 * 
	 * Returns an iterator over the children members from the parent member and current thread version
	 * 
	 * @param parent
	 *            the parent member
	 * 
	 * @return an iterator over the children members of the parent member or null if it is a leaf.
	 */
	Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent);
	
	
	/**
	 * Estimates the cardinality of the given <code>level</code> represented by the
	 * number of children of all the members found at the previous level. In the
	 * case of level 0, we simply get the number of members at level 0.
	 * 
	 * @param level
	 *            the <code>level</code> to estimate
	 * 
	 * @return the estimated number of members at the next level.
	 */
	public abstract int estimateLevelCardinality(int level);
	
	/**
	 * Estimates the number of children of a given <code>member</code>. The
	 * method may not reliably calling on member un-managed in {@link ThreadLocal}.
	 * 
	 * @param member
	 *            the member whose children are estimated
	 * 
	 * @return the estimated number of members at the next level.
	 */
	public abstract int estimateChildren(IAxisMember member);

	/**
	 * Return true if the current member at the given level is a leaf.
	 * @param level the level to check
	 * @return <code>true</code> if there is an MDX leaf member at that level
	 */
	boolean hasMdxLeafMember(int level);

}
