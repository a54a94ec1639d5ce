/*
 * Provides a stateless tree that denies every member. canAccessMember is always false, and every
 * retrieval returns an immutable empty set. The private constructor leaves getInstance as the only
 * way to obtain it, and it always returns one shared instance.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A Specific SubCubeTree that grants access to no member at all.
 *
 */
public class AllExcludedSubCubeTree implements ISubCubeTree {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Created once at class load and shared by every caller of getInstance.
	 */
	protected final static AllExcludedSubCubeTree singleton = new AllExcludedSubCubeTree();
	
	private AllExcludedSubCubeTree() {
	}
	
	/**
	 * @return singleton instance
	 */
	public static AllExcludedSubCubeTree getInstance(){
		return singleton;
	}

	@Override
	public int getRestrictionDepth() {
		// Reports the largest possible int as the restriction depth.
		return Integer.MAX_VALUE;
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(Object[] memberPath, IAxisHierarchy hierarchy) {
		// Collections.emptySet is immutable, so callers cannot add to the result.
		return Collections.emptySet();
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(String[] memberPath, IAxisHierarchy hierarchy) {
		return Collections.emptySet();
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(int maxDepth, IAxisHierarchy hierarchy) {
		return Collections.emptySet();
	}

	@Override
	public boolean canAccessMember(List<IAxisMember> memberPath) {
		return false;
	}
}
