package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

/**
 * Function applied to merge a parent member with an incoming parent member coming from another
 * hierarchy.
 * 
 * @param <T>
 *            Type of {@link IParentAxisMember} on which the {@link #merge(IHierarchy, IHierarchy, IParentAxisMember, IParentAxisMember)} procedure can operate.
 */
public interface IMergeProcedure<T extends IParentAxisMember> {

	/**
	 * Merges children of an incoming member into the existing member.
	 * 
	 * @param hierarchy
	 *            the hierarchy of the existing member
	 * @param otherHierarchy
	 *            the hierarchy of the incoming member
	 * @param member
	 *            the existing member
	 * @param otherMember
	 *            the incoming member
	 * 
	 */
	public void merge(IHierarchy hierarchy, IHierarchy otherHierarchy, IParentAxisMember member, T otherMember);
}
