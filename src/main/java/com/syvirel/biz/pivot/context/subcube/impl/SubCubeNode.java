package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.fwk.filtering.ICondition;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A node of a {@link SubCubeTree}: the granted member paths of a hierarchy, stored as a tree whose
 * edges are member discriminators, conditions on the discriminators or null (any member). A node
 * reached by the end of a granted path grants its member and all the members below it; the members
 * above a granted member are visible too, but aggregating them needs to look at their granted
 * children only.
 */
public class SubCubeNode implements Serializable {
	private static final long serialVersionUID = -4396217301154745587L;

	/** Children by edge: discriminator, {@link ICondition} or null (any member). */
	protected final Map<Object, SubCubeNode> children = new LinkedHashMap<Object, SubCubeNode>();

	/** Whether a granted path ends here: everything below is granted. */
	protected boolean granted = false;

	/** The deepest depth of a member a granted path below this node names (in its first entry). */
	protected final int[] restrictionMaximumDepth = new int[] { 0 };

	/** Builds an empty node: nothing is granted below it. */
	public SubCubeNode() {
	}

	/**
	 * Adds a granted path below this node.
	 *
	 * @param depth the depth of this node in the path (the index of the first element to add)
	 * @param memberPath the granted path, from the top of the hierarchy
	 */
	public void addConditions(int depth, List<?> memberPath) {
		// This runs at every node along the path, so the root holds the maximum over all the paths
		// added.
		final int deepest = memberPath.size() - 1;
		if (deepest > restrictionMaximumDepth[0]) {
			restrictionMaximumDepth[0] = deepest;
		}
		// At depth 0, an empty path grants the root itself, and so the whole hierarchy.
		if (depth >= memberPath.size()) {
			granted = true;
			return;
		}
		final Object edge = memberPath.get(depth);
		// Equal edges share one child, so paths with a common prefix share nodes. LinkedHashMap
		// accepts null as the any-member edge and keeps first-insertion order.
		SubCubeNode child = children.get(edge);
		if (null == child) {
			child = new SubCubeNode();
			children.put(edge, child);
		}
		child.addConditions(depth + 1, memberPath);
	}

	/**
	 * Whether an edge matches a discriminator.
	 *
	 * @param edge an edge: discriminator, condition or null
	 * @param discriminator a member discriminator
	 * @return true when the edge lets the member through
	 */
	protected static boolean matches(Object edge, Object discriminator) {
		if (null == edge) {
			return true;
		}
		if (edge instanceof ICondition) {
			return ((ICondition) edge).evaluate(discriminator);
		}
		return Objects.equals(edge, discriminator);
	}

	/**
	 * Whether a member is visible: it is below a granted path end, or above one.
	 *
	 * @param depth the depth of this node in the path
	 * @param memberPath the members from the top of the hierarchy down to the member
	 * @return true when the member is visible
	 */
	public boolean canAccessMember(int depth, List<IAxisMember> memberPath) {
		// Once a granted node is reached, every deeper member is visible. At the end of the path,
		// the member is visible if it is granted or if some granted path goes below it.
		if (granted || depth >= memberPath.size()) {
			return granted || !children.isEmpty();
		}
		final Object discriminator = memberPath.get(depth).getDiscriminator();
		for (Map.Entry<Object, SubCubeNode> child : children.entrySet()) {
			if (matches(child.getKey(), discriminator) && child.getValue().canAccessMember(depth + 1, memberPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The access to a location of a hierarchy.
	 *
	 * @param depth the depth of this node in the path
	 * @param memberPath the coordinates of the location on the hierarchy (null: any member)
	 * @return the access
	 */
	public SubCubeProperties.LocationState canAccessLocation(int depth, List<Object> memberPath) {
		// The granted check must come first, because a granted path end usually has no children
		// and would otherwise read as NO_ACCESS.
		if (granted) {
			return SubCubeProperties.LocationState.FULL_ACCESS;
		}
		if (children.isEmpty()) {
			return SubCubeProperties.LocationState.NO_ACCESS;
		}
		if (depth >= memberPath.size()) {
			// The location is above granted members: only some of its children count.
			return SubCubeProperties.LocationState.CHILDREN_LIMITED_ACCESS;
		}
		final Object coordinate = memberPath.get(depth);
		if (null == coordinate) {
			// Any member: only a child for any member can give more than a limited access.
			final SubCubeNode anyChild = children.get(null);
			if (null != anyChild) {
				final SubCubeProperties.LocationState state = anyChild.canAccessLocation(depth + 1, memberPath);
				return state == SubCubeProperties.LocationState.NO_ACCESS ? SubCubeProperties.LocationState.CHILDREN_LIMITED_ACCESS : state;
			}
			return SubCubeProperties.LocationState.CHILDREN_LIMITED_ACCESS;
		}
		// Among the matching children, the state with the smallest value wins. If no child
		// matches, NO_ACCESS is returned.
		SubCubeProperties.LocationState best = SubCubeProperties.LocationState.NO_ACCESS;
		for (Map.Entry<Object, SubCubeNode> child : children.entrySet()) {
			if (matches(child.getKey(), coordinate)) {
				final SubCubeProperties.LocationState state = child.getValue().canAccessLocation(depth + 1, memberPath);
				if (state.value < best.value) {
					best = state;
				}
			}
		}
		return best;
	}

	/**
	 * Collects the visible members that match a path of discriminators.
	 *
	 * @param hierarchy the hierarchy
	 * @param objectPath the path: a discriminator, a collection of discriminators or null (any
	 *        member) for each depth; its length is the depth of the members to collect plus one
	 * @param parent the member of this node (the root member for the root node)
	 * @param found the collected members
	 */
	public void retrieveAxisMembers(IAxisHierarchy hierarchy, Object[] objectPath, IAxisMember parent, Set<IAxisMember> found) {
		// Members are collected at depth objectPath.length - 1. For example, a path of length 3
		// collects members at depth 2.
		final int depth = parent.getDepth() + 1;
		if (depth >= objectPath.length) {
			// The member counts only when it is granted or when some granted path goes below it.
			if (granted || !children.isEmpty()) {
				found.add(parent);
			}
			return;
		}
		final Object wanted = objectPath[depth];
		for (IAxisMember member : hierarchy.getChildren(parent)) {
			final Object discriminator = member.getDiscriminator();
			if (!matchesWanted(wanted, discriminator)) {
				continue;
			}
			// A granted node does not consult its children: every descendant matching the wanted
			// path is collected.
			if (granted) {
				// Everything below is granted.
				collectAll(hierarchy, objectPath, member, found);
			} else {
				for (Map.Entry<Object, SubCubeNode> child : children.entrySet()) {
					if (matches(child.getKey(), discriminator)) {
						child.getValue().retrieveAxisMembers(hierarchy, objectPath, member, found);
					}
				}
			}
		}
	}

	/**
	 * Collects the visible members that match a path of member names.
	 *
	 * @param hierarchy the hierarchy
	 * @param memberPath the path: a member name or null (any member) for each depth
	 * @param parent the member of this node (the root member for the root node)
	 * @param found the collected members
	 */
	public void retrieveAxisMembers(IAxisHierarchy hierarchy, String[] memberPath, IAxisMember parent, Set<IAxisMember> found) {
		final int depth = parent.getDepth() + 1;
		if (depth >= memberPath.length) {
			if (granted || !children.isEmpty()) {
				found.add(parent);
			}
			return;
		}
		final String wanted = memberPath[depth];
		for (IAxisMember member : hierarchy.getChildren(parent)) {
			// A null name matches any member.
			if (null != wanted && !wanted.equals(member.getName())) {
				continue;
			}
			if (granted) {
				collectAllByName(hierarchy, memberPath, member, found);
			} else {
				for (Map.Entry<Object, SubCubeNode> child : children.entrySet()) {
					if (matches(child.getKey(), member.getDiscriminator())) {
						child.getValue().retrieveAxisMembers(hierarchy, memberPath, member, found);
					}
				}
			}
		}
	}

	private static boolean matchesWanted(Object wanted, Object discriminator) {
		if (null == wanted) {
			return true;
		}
		if (wanted instanceof Collection<?>) {
			return ((Collection<?>) wanted).contains(discriminator);
		}
		return Objects.equals(wanted, discriminator);
	}

	private static void collectAll(IAxisHierarchy hierarchy, Object[] objectPath, IAxisMember member, Set<IAxisMember> found) {
		final int depth = member.getDepth();
		if (depth + 1 >= objectPath.length) {
			found.add(member);
			return;
		}
		for (IAxisMember child : hierarchy.getChildren(member)) {
			if (matchesWanted(objectPath[depth + 1], child.getDiscriminator())) {
				collectAll(hierarchy, objectPath, child, found);
			}
		}
	}

	private static void collectAllByName(IAxisHierarchy hierarchy, String[] memberPath, IAxisMember member, Set<IAxisMember> found) {
		final int depth = member.getDepth();
		if (depth + 1 >= memberPath.length) {
			found.add(member);
			return;
		}
		for (IAxisMember child : hierarchy.getChildren(member)) {
			final String wanted = memberPath[depth + 1];
			if (null == wanted || wanted.equals(child.getName())) {
				collectAllByName(hierarchy, memberPath, child, found);
			}
		}
	}

	@Override
	public String toString() {
		return (granted ? "*" : "") + children;
	}

	/**
	 * The members at a depth that all the nodes of an intersection let through.
	 */
	public static class SubCubeNodeIntersection {

		/** The members. */
		protected final Set<IAxisMember> leaves;

		/**
		 * Computes the intersection.
		 *
		 * @param hierarchy the hierarchy
		 * @param maxDepth the depth of the members
		 * @param nodes the root nodes to intersect
		 * @param rootMember the root member of the hierarchy
		 */
		public SubCubeNodeIntersection(IAxisHierarchy hierarchy, int maxDepth, List<SubCubeNode> nodes, IAxisMember rootMember) {
			Set<IAxisMember> result = null;
			// An all-null path of length maxDepth + 1 lets each node collect all of its visible
			// members at depth maxDepth.
			final Object[] path = new Object[maxDepth + 1];
			for (int i = 0, n = nodes.size(); i < n; ++i) {
				final Set<IAxisMember> members = new HashSet<IAxisMember>();
				nodes.get(i).retrieveAxisMembers(hierarchy, path, rootMember, members);
				// The first node's set is kept and narrowed by retainAll. An empty node list gives
				// an empty set.
				if (null == result) {
					result = members;
				} else {
					result.retainAll(members);
				}
			}
			this.leaves = null == result ? new HashSet<IAxisMember>() : result;
		}

		/** @return the members */
		public Set<IAxisMember> getLeaves() {
			return leaves;
		}
	}
}
