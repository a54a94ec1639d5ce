/*
 * Answers access questions against a list of intersected SubCubeNode trees by running each query
 * on every node and combining the answers. Member lookups intersect the per-node results, so a
 * member survives only if every node yields it. canAccessMember needs every node to grant access,
 * canAccessLocation keeps the state with the highest value, and the restriction depth is the
 * maximum over the nodes. Each query starts from a fresh RootMember built from the hierarchy, and
 * addConditions writes only to the first node.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.RandomAccess;
import java.util.Set;

/**
 * Tree structure used to access the members of the cube. The
 * SubCubeTree is composed of {@link SubCubeNode}s.
 */
public class SubCubeTree implements ISubCubeTree {

	private static final long serialVersionUID = 3413457885726286059L;

	/**
	 * List of Intersected nodes (if not context values are specified, only one
	 * root node can be found in this list)
	 */
	protected final List<SubCubeNode> intersectedNodes;

	/**
	 * Build an empty SubCubeTree
	 */
	public SubCubeTree() {
		// The default tree holds one empty node in an immutable singleton list, so addConditions
		// changes that node's contents, never the list.
		intersectedNodes = Collections.singletonList(new SubCubeNode());
	}

	/**
	 * Build a SubCubeTree
	 *
	 * @param nodes
	 *            Nodes initially attached to this SubCubeTree
	 */
	protected SubCubeTree(List<SubCubeNode> nodes) {
		// The query loops fetch nodes by index with get(i), which is why a list without
		// RandomAccess is rejected here.
		if (!(nodes instanceof RandomAccess)) {
			throw new IllegalArgumentException("Expected random access nodes list: " + nodes.getClass());
		}
		// The read-only view wraps the caller's list without copying it, so changes made through
		// the original reference stay visible to this tree.
		this.intersectedNodes = Collections.unmodifiableList(nodes);
	}

	public void addConditions(final List<?> memberPath) {
		// Conditions are added from depth 0 of the first node only; any other intersected nodes
		// are left unchanged.
		intersectedNodes.get(0).addConditions(0, memberPath);
	}

	@Override
	public int getRestrictionDepth() {
		// Starts at 0, so an empty node list reports depth 0. For example, nodes with depths 2 and
		// 3 give 3.
		int restrictionMaximumDepth = 0;

		for (int i = 0, numNodes = intersectedNodes.size(); i < numNodes; ++i) {
			final SubCubeNode node = intersectedNodes.get(i);
			if (restrictionMaximumDepth < node.restrictionMaximumDepth[0]) {
				restrictionMaximumDepth = node.restrictionMaximumDepth[0];
			}
		}

		return restrictionMaximumDepth;
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(final Object[] objectPath, final IAxisHierarchy hierarchy) {
		final IAxisMember rootMember = retrieveRootMember(hierarchy);

		Set<IAxisMember> foundMembers = null;

		for (int i = 0, numNodes = intersectedNodes.size(); i < numNodes; ++i) {
			final SubCubeNode node = intersectedNodes.get(i);
			// The first node seeds the result, and each later node fills a fresh set that is then
			// intersected with retainAll. For example, {A,B,C} and then {B,C,D} leave {B,C}. With
			// no nodes the method returns null.
			if (foundMembers == null) {
				foundMembers = new HashSet<IAxisMember>();
				node.retrieveAxisMembers(hierarchy, objectPath, rootMember, foundMembers);
			} else {
				final Set<IAxisMember> membersToIntersect = new HashSet<IAxisMember>();
				node.retrieveAxisMembers(hierarchy, objectPath, rootMember, membersToIntersect);
				foundMembers.retainAll(membersToIntersect);
			}
		}

		return foundMembers;
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(final String[] memberPath, final IAxisHierarchy hierarchy) {
		final IAxisMember rootMember = retrieveRootMember(hierarchy);

		Set<IAxisMember> foundMembers = null;

		for (int i = 0, numNodes = intersectedNodes.size(); i < numNodes; ++i) {
			final SubCubeNode node = intersectedNodes.get(i);

			// Same seeding and intersection as the object-path lookup, but each node matches the
			// path by member names.
			if (foundMembers == null) {
				foundMembers = new HashSet<IAxisMember>();
				node.retrieveAxisMembers(hierarchy, memberPath, rootMember, foundMembers);
			} else {
				final Set<IAxisMember> membersToIntersect = new HashSet<IAxisMember>();
				node.retrieveAxisMembers(hierarchy, memberPath, rootMember, membersToIntersect);
				foundMembers.retainAll(membersToIntersect);
			}
		}

		return foundMembers;
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(final int maxDepth, final IAxisHierarchy hierarchy) {
		final IAxisMember rootMember = retrieveRootMember(hierarchy);
		// For the depth-bounded lookup, the intersection across nodes is delegated to
		// SubCubeNodeIntersection, which walks all nodes up to maxDepth.
		final SubCubeNode.SubCubeNodeIntersection intersection = new SubCubeNode.SubCubeNodeIntersection(hierarchy,
				maxDepth, intersectedNodes, rootMember);
		return intersection.getLeaves();
	}

	@Override
	public boolean canAccessMember(final List<IAxisMember> memberPath) {
		boolean result = false;
		for (int i = 0, numNodes = intersectedNodes.size(); i < numNodes; ++i) {
			final SubCubeNode node = intersectedNodes.get(i);
			// Stops at the first node that denies access. With an empty node list the result stays
			// false.
			result = node.canAccessMember(0, memberPath);
			if (!result) {
				break;
			}
		}
		return result;
	}

	public SubCubeProperties.LocationState canAccessLocation(final List<Object> memberPath) {
		SubCubeProperties.LocationState result = SubCubeProperties.LocationState.FULL_ACCESS;
		for (int i = 0, numNodes = intersectedNodes.size(); i < numNodes; ++i) {
			final SubCubeNode node = intersectedNodes.get(i);
			final SubCubeProperties.LocationState cur = node.canAccessLocation(0, memberPath);
			// Every node is consulted and the state with the largest value wins. With no nodes the
			// answer stays FULL_ACCESS.
			if (cur.value > result.value) {
				result = cur;
			}
		}

		return result;
	}

	/**
	 * Retrieve the root member associated to this subcube tree.
	 *
	 * @param hierarchy
	 *            The hierarchy
	 * @return The root member of this hierarchy
	 */
	protected IAxisMember retrieveRootMember(final IAxisHierarchy hierarchy) {
		if (hierarchy == null) {
			throw new NullPointerException("The hierarchy is null");
		}
		// Each query gets a new placeholder member that node traversal starts from.
		return new RootMember(hierarchy.getHierarchyInfo());
	}

	/**
	 * Internal class to express the fact that the caller asked to
	 * retrieve the root member.
	 */
	protected static class RootMember implements IAxisMember {

		private static final long serialVersionUID = -4608115393947309445L;

		/** Hierarchy info of the hierarchy of the member */
		protected final IHierarchyInfo hInfo;

		/**
		 * Constructor
		 */
		protected RootMember(IHierarchyInfo hInfo) {
			this.hInfo = hInfo;
		}

		@Override
		public int getDepth() {
			// The root belongs to no level, so it reports depth -1, a null parent and an empty
			// object path; its level, name and properties throw instead.
			return -1;
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return hInfo;
		}

		@Override
		public ILevelInfo getLevelInfo() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getName() {
			throw new UnsupportedOperationException();
		}

		public Properties getProperties() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object getDiscriminator() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IAxisMember getParent() {
			return null;
		}

		@Override
		public Object[] getObjectPath() {
			return new Object[0];
		}

		@Override
		public IAxisMember clone() {
			throw new UnsupportedOperationException();
		}

	}

}
