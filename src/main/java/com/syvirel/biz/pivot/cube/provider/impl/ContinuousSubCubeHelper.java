/*
 * For one restricted hierarchy, turns the granted paths found in the sub cube properties into a
 * set of paths. Each path made only of Strings is looked up in the hierarchy: a single match
 * becomes an axis member, and a path with no match is kept as a raw path if the properties still
 * grant it. When the resolved members plus the kept raw paths do not account for every granted
 * path, the members are taken from the sub cube tree instead. The result holds the kept raw paths
 * together with the object path of each member.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.context.subcube.impl.IntersectedSubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sub cube helper that resolves the granted paths of a hierarchy into member paths.
 */
public class ContinuousSubCubeHelper extends ASubCubeHelper {

	protected ContinuousSubCubeHelper(ISubCubeProperties subCubeProperties, List<? extends IHierarchy> hierarchies, IHierarchicalMapping mapping) {
		super(subCubeProperties, hierarchies, mapping);
	}
	
	/**{@inheritDoc} */
	@Override
	protected Set<List<?>> retrieveMembers(final IAxisHierarchy hierarchy, ISubCubeProperties subCubeProperties) {
		String dimName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();
		String hierName = hierarchy.getHierarchyInfo().getName();
		// A null result means the whole hierarchy is granted; the method rejects that case rather
		// than listing every member.
		final Set<List<?>> grantedPaths = subCubeProperties.getGrantedMembers(dimName, hierName);
		if(grantedPaths==null) {
			throw new QuartetRuntimeException("All members of the hierarchy " + hierarchy + " are granted but this is not supposed to happen. Only hierarchies that contain restriction should be used at this point.");
		}else { // Retrieve corresponding members
			Set<IAxisMember> members =  new HashSet<>(grantedPaths.size());
			final Set<List<?>> unresolvedMembersPaths =  new HashSet<>(grantedPaths.size());
			// The label lets a single non-String element skip the whole path, not just that
			// element.
			nextPath : for(List<?> memberPath : grantedPaths) {
				for(Object disc : memberPath) {
					if(!(disc instanceof String)) { // Paths not made only of strings are skipped.
						continue nextPath;
					}
				}
				// The String array conversion cannot fail here, because the loop above has already
				// checked that every element is a String.
				List<? extends IAxisMember> m = hierarchy.retrieveMembers(memberPath.toArray(new String[0]));
				if(m.size() > 1) {
					throw new QuartetRuntimeException(memberPath + " should be solved to only one member but was " + m);
				}else if(m.size() == 1){
					members.add(m.get(0));
				}else if(m.size() == 0) {
					// Did not find the corresponding path in the data, check if it is granted
					boolean addToUnresolvedMembersPaths = true;
					// With intersected properties, an unmatched path is kept only if each
					// component grants it; the first component that does not grant it stops the
					// loop.
					if(subCubeProperties instanceof IntersectedSubCubeProperties) {
						nextScp : for(SubCubeProperties scp : ((IntersectedSubCubeProperties) subCubeProperties).getIntersectedSubCubeProperties()) {
							if(!IntersectedSubCubeProperties.isGranted(scp, dimName, hierName, memberPath)) {
								addToUnresolvedMembersPaths = false;
								break nextScp;
							}
						}
					}else {
						addToUnresolvedMembersPaths = IntersectedSubCubeProperties.isGranted(subCubeProperties, dimName, hierName, memberPath);
					}
					if(addToUnresolvedMembersPaths) {
						// The path is copied into a fixed-size list, so the result does not share
						// the granted set's own list.
						unresolvedMembersPaths.add(Arrays.asList(memberPath.toArray()));
					}
				}
			}
			// The counts differ when a path was skipped for a non-String element, was dropped as
			// not granted, or resolved to a member already in the set. For example, 3 granted
			// paths where one holds an Integer and two resolve give 2 + 0 != 3, so the members
			// come from the tree at its restriction depth.
			if(unresolvedMembersPaths.size() + members.size() != grantedPaths.size()) {
				// Defensive code to be sure to return all members
				ISubCubeTree tree = subCubeProperties.getSubCubeTree(dimName, hierName);
				int maxDepth = tree.getRestrictionDepth();
				members = tree.retrieveAxisMembers(maxDepth, hierarchy);
			}
			// Lists compare by content, so a member path equal to a kept raw path adds no second
			// entry.
			for(IAxisMember m : members) {
				unresolvedMembersPaths.add(Arrays.asList(m.getObjectPath()));
			}
			return unresolvedMembersPaths;
		}
	}
}
