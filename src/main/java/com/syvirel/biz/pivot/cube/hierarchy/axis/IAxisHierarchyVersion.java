package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

/**
 * Versioned hierarchy of members.
 * 
 * 
 */
public interface IAxisHierarchyVersion extends IHierarchyVersion, IAxisHierarchy {

	/** {@inheritDoc} */
	@Deprecated
	@Override
	IAxisHierarchy cloneWithMembers(List<? extends IMember> members) throws UnsupportedOperationException;

}
