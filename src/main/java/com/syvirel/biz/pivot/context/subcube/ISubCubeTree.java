package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Tree holding the members of an axis hierarchy to make every thing under a given member allowed or denied. The tree defines
 * a range of possibile extent. Any member outside that range always has the same value: allowed or denied. Inside the range,
 * the value of the member is explicited by the user and stored in the tree (until a deeper value is subsequently specified
 * for that member).
 * There is exactly one tree per sub cube restricted hierarchy.
 * 
 * @see ISubCubeProperties
 */
public interface ISubCubeTree extends Serializable {

	/** 
	 * @return the maximal (deeper) level restricted by this tree.
	 */
	int getRestrictionDepth();
	
	/**
	 * @return the maximal (deeper) existing member (even map, recursively) defined by paths, based on the coordinates, i.e.
	 *         the last resolvable member.
	 */
	Set<IAxisMember> retrieveAxisMembers(Object[] coordinates, IAxisHierarchy hierarchy);
	
	/**
	 * @return the maximal (deeper) existing member (even map, recursively) defined by paths, based on the coordinates, i.e.
	 *         the last resolvable member.
	 * @see {@link #retrieveAxisMembers(Object[], IAxisHierarchy)}
	 */
	Set<IAxisMember> retrieveAxisMembers(String[] coordinates, IAxisHierarchy hierarchy);
	
	/**
	 * @param depth Depth of the members to retrieve
	 * @param hierarchy The hierarchy to base the research on
	 * @return the axis members which stand at the given depth. The members are still tracked in the 
	 * hierarchy, which gives access to all their descendants (the whole sub-tree).
	 */
	Set<IAxisMember> retrieveAxisMembers(int depth, IAxisHierarchy hierarchy);
	
	/**
	 * @param members Members to check.
	 * @return Whether or not these members can be accessed or not.
	 * Note that a member can be accessed if one of its parent has been authorized.
	 */
	boolean canAccessMember(List<IAxisMember> members);
}
