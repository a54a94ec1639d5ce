package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.context.subcube.impl.ASubCubeHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.iterators.FilterIterator;

/**
 * Axis Hierarchy that filters and prunes members according
 * to the sub cube defined into the {@link ISubCubeProperties}. The
 * {@link ISubCubeProperties} is retrieved from the {@link IContext}.
 * 
 * 
 */
public class SubCubeAxisHierarchy extends ASubCubeHierarchy<IAxisHierarchy> implements IAxisHierarchy {

	private static final long serialVersionUID = -2449195529687142837L;

	/** Plugin key */
	public static final String PLUGIN_TYPE = "SubCube-Axis";

	/**
	 * Constructor
	 * 
	 * @param context context
	 * @param hierarchy hierarchy
	 */
	public SubCubeAxisHierarchy(IContext context, IAxisHierarchy hierarchy) {
		super(context, hierarchy);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(final int depth) {
		final ISubCubeTree tree = retrieveSubCubeTree();
		// Without a sub cube there is no filtering to do.
		if (tree == null) {
			return element.retrieveMembers(depth);
		} else {
			// An all-null path of length depth + 1 asks for the accessible members at that depth,
			// as getChildren does with its null last slot.
			return retrieveMembers(tree, new Object[depth + 1]);
		}
	}
	

	@Override
	public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
		final ISubCubeTree tree = retrieveSubCubeTree();
		return tree == null ? element.retrieveMembers(stringPath) : retrieveMembers(tree, stringPath);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] objectPath) {
		final ISubCubeTree tree = retrieveSubCubeTree();
		return tree == null ? element.retrieveMembers(objectPath) : retrieveMembers(tree, objectPath);

	}

	@Override
	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		final ISubCubeTree tree = retrieveSubCubeTree();
		if (null == tree) {
			return element.getChild(parent, discriminator);
		}
		// The parent path holds depth + 1 entries, and one extra slot receives the child
		// discriminator. For a parent at depth 1 the path grows from 2 to 3 entries.
		final Object[] path = Arrays.copyOf(parent.getObjectPath(), parent.getDepth() + 2);
		path[path.length - 1] = discriminator;
		final List<? extends IAxisMember> l = retrieveMembers(path);
		if (l.isEmpty()) {
			return null;
		}
		return l.get(0);
	}

	@Override
	public IAxisMember retrieveChild(IAxisMember parent, String name) {
		final ISubCubeTree tree = retrieveSubCubeTree();
		// The underlying child is resolved first. With a sub cube, it is returned only if its full
		// path is accessible.
		final IAxisMember child = element.retrieveChild(parent, name);
		if (null == tree) {
			return child;
		}
		if (child != null) {
			final List<IAxisMember> memberPath = new ArrayList<IAxisMember>(child.getDepth() + 1);
			// The path is built root first, so the list runs from the root down to the child.
			for (IAxisMember p = child; p != null; p = p.getParent()) {
				memberPath.add(0, p);
			}
			return tree.canAccessMember(memberPath) ? child : null;
		}
		return null;
	}

	@Override
	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		if (null == retrieveSubCubeTree()) {
			return element.getChildren(parent);
		}
		// This uses the same extension as getChild, but the last slot stays null so every
		// accessible child is asked for.
		final Object[] path = Arrays.copyOf(parent.getObjectPath(), parent.getDepth() + 2);
		return retrieveMembers(path);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(final IAxisMember parent) {
		final ISubCubeTree tree = retrieveSubCubeTree();
		final Iterator<? extends IAxisMember> it = element.getChildrenIterator(parent);
		if (tree == null) {
			return it;
		}
		return new FilterIterator<IAxisMember>((Iterator<IAxisMember>) it, new Predicate<IAxisMember>() {
			// One path array is reused for every child. It is filled from the first member's
			// ancestors, and later members, being siblings, only replace the last slot. list is a
			// view over this array, so it reflects each update and must not be kept by
			// canAccessMember.
			IAxisMember[] path = null;
			List<IAxisMember> list = null;

			/**
			 * @return True if the current member is accessible in the SubCube.
			 */
			@Override
			public boolean evaluate(IAxisMember m) {
				if (path == null) {
					path = new IAxisMember[m.getDepth() + 1];
					for (int i = path.length - 1; i >= 0; i--) {
						path[i] = m;
						m = m.getParent();
					}
					list = Arrays.asList(path);
				} else {
					path[m.getDepth()] = m;
				}
				return tree.canAccessMember(list);
			}
		});
	}

	@Override
	public int estimateLevelCardinality(int levelOrdinal) {
		// Level 0 counts the accessible root members exactly, and retrieveMembers(0) already
		// handles a missing sub cube.
		if (0 == levelOrdinal)
			return retrieveMembers(0).size();
		final ISubCubeTree tree = retrieveSubCubeTree();
		if (tree == null) {
			return element.estimateLevelCardinality(levelOrdinal);
		}
		// A path of length levelOrdinal selects the parents of the level: for levelOrdinal 2 it
		// returns accessible members at depth 1. Their child counts come from the underlying
		// hierarchy and are not filtered by the sub cube.
		final Collection<? extends IAxisMember> members = unsortedRetrieveMembers(tree, new Object[levelOrdinal]);
		int count = 0;
		for (final IAxisMember member : members) {
			count += estimateChildren(member);
		}
		return count;

	}

	@Override
	public int estimateChildren(IAxisMember parent) {
		return element.estimateChildren(parent);
	}

	public List<IAxisMember> retrieveMembers(final ISubCubeTree tree, Object[] memberPath) {
		final Set<? extends IAxisMember> results = unsortedRetrieveMembers(tree, memberPath);
		if (results.isEmpty()) {
			return Collections.emptyList();
		}

		final List<IAxisMember> retrievedMembers = new ArrayList<IAxisMember>(results);
		// The set from the tree has no defined order, so results are sorted by level.
		Collections.sort(retrievedMembers, new MemberComparator(getLevels()));
		return retrievedMembers;
	}

	/** @see #retrieveMembers(ISubCubeTree, Object[]) */
	protected Set<? extends IAxisMember> unsortedRetrieveMembers(final ISubCubeTree tree, Object[] memberPath) {
		final Set<IAxisMember> results = tree.retrieveAxisMembers(memberPath, element);
		// A null set from the tree is treated as no accessible member.
		return null != results ? results : Collections.<IAxisMember> emptySet();
	}

	public List<IAxisMember> retrieveMembers(final ISubCubeTree tree, String[] stringPath) {
		final Set<IAxisMember> results = tree.retrieveAxisMembers(stringPath, element);
		if (results == null || results.isEmpty()) {
			return Collections.emptyList();
		}
		final List<IAxisMember> retrievedMembers = new ArrayList<IAxisMember>(results);
		Collections.sort(retrievedMembers, new MemberComparator(getLevels()));
		return retrievedMembers;
	}

	/**
	 * @return The {@link ISubCubeTree} that defines the {@link ISubCubeProperties} or
	 *         <code>null</code> if there is no sub cube.
	 */
	protected ISubCubeTree retrieveSubCubeTree() {
		// The tree is looked up by dimension and hierarchy name on every call. It is null when the
		// context holds no sub cube properties.
		final ISubCubeProperties subCubeProperties = (ISubCubeProperties) context.get(ISubCubeProperties.class);
		return subCubeProperties != null ?
				subCubeProperties.getSubCubeTree(element.getHierarchyInfo().getDimensionInfo().getName(), element.getName())
				: null;
	}

	@Override
	public boolean isEmpty() {
		final ISubCubeTree tree = retrieveSubCubeTree();
		if (null == tree)
			return element.isEmpty();

		// The hierarchy is empty when no root member is accessible, or when none of them reaches a
		// leaf through accessible members.
		final Collection<? extends IAxisMember> members = retrieveMembers(0);
		if (null == members || members.isEmpty()) {
			return true;
		}
		for (final IAxisMember member : members) {
			if (hasLeaf(element, member)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * @param hierarchy The underlying hierarchy
	 * @param member The root of the search
	 * @return <code>true</code> if there is at least one leaf in the
	 *         sub-{@link IAxisHierarchy}. 
	 */
	protected boolean hasLeaf(final IAxisHierarchy hierarchy, IAxisMember member) {
		// A leaf cannot have any children so we consider only the tree and
		// not the sub cube
		Iterator<? extends IAxisMember> it = hierarchy.getChildrenIterator(member);
		// A member without children in the underlying hierarchy is a leaf. Otherwise only children
		// accessible through the sub cube are searched, depth first, stopping at the first leaf
		// found.
		if (!it.hasNext()) {
			// A leaf is always visible => returns directly
			// 'true'.
			return true;
		}

		// Consider only members that can be accessed through the
		// sub cube.
		// If an accessible members has leaves down, we can assess
		// the target has leaves.
		it = getChildrenIterator(member);
		while (it.hasNext()) {
			if (hasLeaf(hierarchy, it.next()))
				return true;

		}
		return false;
	}

	@Override
	public boolean hasMdxLeafMember(int lvlOrdinal) {
		return element.hasMdxLeafMember(lvlOrdinal);
	}
}
