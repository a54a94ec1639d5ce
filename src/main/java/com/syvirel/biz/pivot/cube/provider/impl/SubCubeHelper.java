/*
 * Turns one hierarchy's subCube restriction into a set of member paths: the tree found by
 * dimension and hierarchy name yields the axis members at its restriction depth, and each member's
 * object path becomes one list in the result.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * A subCube helper retrieving the member paths of the subCube trees.
 * 
 *
 */
public class SubCubeHelper extends ASubCubeHelper {

	/**
	 * Constructor
	 * 
	 * @param subCubeProperties
	 * @param hierarchies
	 * @param mapping
	 */
	protected SubCubeHelper(final ISubCubeProperties subCubeProperties, final List<? extends IHierarchy> hierarchies, final IHierarchicalMapping mapping) {
		super(subCubeProperties, hierarchies, mapping);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected Set<List<?>> retrieveMembers(IAxisHierarchy hierarchy, ISubCubeProperties subCubeProperties) {
		ISubCubeTree subCubeTree = subCubeProperties.getSubCubeTree(
				hierarchy.getHierarchyInfo().getDimensionInfo().getName(),
				hierarchy.getName());
		// The restriction depth is used as is, without the step back over analysis levels that
		// SubCubeCompiler.compile performs.
		int depth = subCubeTree.getRestrictionDepth();
		Set<IAxisMember> members = subCubeTree.retrieveAxisMembers(depth, hierarchy);
		Set<List<?>> membersPaths = new HashSet<List<?>>(members.size());

		for (IAxisMember memberPath : members) {
			// Arrays.asList gives a list with element-wise equals and hashCode, so members with
			// equal object paths collapse into one set entry.
			membersPaths.add(Arrays.asList(memberPath.getObjectPath()));
		}

		return membersPaths;
	}

}
