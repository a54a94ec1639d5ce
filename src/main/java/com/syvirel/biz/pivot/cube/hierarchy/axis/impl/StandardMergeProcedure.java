package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMergeProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;

/**
 * 	Default value merge procedure based on the {@code mergeMemberValues} and
 * 	{@code mergeLeafMemberValues} functions of {@link IParentAxisMember}.
 */
public class StandardMergeProcedure implements IMergeProcedure<IParentAxisMember> {
	
	@Override
	public void merge(IHierarchy ownHierarchy, IHierarchy targetHierarchy, IParentAxisMember ownMember,
			IParentAxisMember targetMember) {
		// The procedure is chosen by the target member's leaf status, not the own member's. Both
		// calls pass false for the last argument.
		if (targetMember.isLeaf()) {
			ownMember.mergeLeafMemberValues(ownHierarchy, targetHierarchy, targetMember, false);
		} else {
			ownMember.mergeMemberValues(ownHierarchy, targetHierarchy, targetMember, false);
		}
	}

}
