package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.OlapElement;

import gnu.trove.map.hash.THashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a {@link IAxisMember} This implementation does handle
 * contributions and it uses a basic Map as children storage model.
 * 
 * 
 */
public class TransactionalAxisMember extends OlapElement implements ITransactionalAxisMember {
	/** Serial version UID */
	protected static final long serialVersionUID = -2711563932365401108L;
	/** The discriminator */
	protected final Object discriminator;

	/** This member hashcode */
	protected final int hashcode;

	/** This member parent */
	protected final ITransactionalAxisMember parent;

	/** This children members */
	protected Map<Object, ITransactionalAxisMember> childMembers;

	/** This depth */
	protected final int depth;

	/** Level of this member */
	protected final ILevelInfo levelInfo;

	/** Total number of contributions */
	protected long contributorCount;

	/** The deepest leaf level of the hierarchy */
	protected final int deepestLvl;

	/**
	 * Constructor.
	 * 
	 * @param discriminator The discriminator of the member (used for path
	 *            comparison)
	 * @param name The name of the member
	 * @param level The level of the member
	 * @param parent This member's parent
	 * @param deepestLevel The ordinal of the deepest level of the hierarchy
	 */
	public TransactionalAxisMember(Object discriminator, String name, ILevelInfo level, ITransactionalAxisMember parent, int deepestLevel) {
		super(name);
		contributorCount = 0;
		this.depth = parent == null ? 0 : parent.getDepth() + 1;
		this.discriminator = discriminator;
		this.parent = parent;
		this.levelInfo = level;
		this.deepestLvl = deepestLevel;

		// These checks run after the fields are set. The message reads level, so a null level
		// fails with a NullPointerException instead.
		if (null == name) {
			throw new IllegalArgumentException("The name of a member cannot be null(level " +
					level.getName() + ", hierarchy " + level.getHierarchyInfo().getName() + ")");
		}
		if (name.isEmpty()) {
			throw new IllegalArgumentException("The name of a member cannot be empty(level " +
					level.getName() + ", hierarchy " + level.getHierarchyInfo().getName() + ")");
		}

		// Only members above the deepest level get a mutable map. A member at the deepest level
		// gets an immutable empty map, so adding a child to it fails.
		if (level.getOrdinal() < deepestLevel) {
			// Not a leaf -> needs a children map.
			childMembers = createChildrenMap();
		} else {
			// Leaf member -> no children.
			childMembers = Collections.emptyMap();
		}

		// The hash is computed once, after discriminator and parent are set. The parent's hash is
		// folded in, so it covers the whole path: discriminator hash 2 under a parent hash 5 gives
		// 31 * 2 + 5 = 67.
		hashcode = computeHashCode();
	}

	/**
	 * @return The internal map representing members' children.
	 */
	protected Map<Object, ITransactionalAxisMember> createChildrenMap() {
		return new THashMap<Object, ITransactionalAxisMember>();
	}

	@Override
	public Map<Object, ITransactionalAxisMember> getChildren() {
		return childMembers;
	}

	@Override
	public long getContributorsCount() {
		return contributorCount;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	public int getDeepestLevel() {
		return this.deepestLvl;
	}

	@Override
	public Object getDiscriminator() {
		return discriminator;
	}

	@Override
	public ITransactionalAxisMember getParent() {
		return parent;
	}

	@Override
	public Object[] getObjectPath() {
		// The path is filled from the deepest slot upward: a member at depth 2 yields the
		// discriminators of root, parent and this.
		int depth = getDepth();
		// Start with the current one, then go up.
		IParentAxisMember currentMember = this;
		Object[] path = new Object[depth + 1];
		while (null != currentMember) {
			path[depth] = currentMember.getDiscriminator();
			currentMember = currentMember.getParent();
			depth--;
		}
		return path;
	}

	/**
	 * Children are cleared recursively before this map is emptied.
	 */
	@Override
	public void clear() {
		for (IParentAxisMember child : childMembers.values()) {
			child.clear();
		}
		childMembers.clear();
	}

	@Override
	public boolean isEmpty() {
		// A negative count is reported rather than treated as empty.
		if (contributorCount < 0) {
			throw new IllegalStateException("contributors Count cannot be negative ");
		}
		return contributorCount == 0;
	}

	@Override
	public boolean isLeaf() {
		// This is true for any member without children so far, including one above the deepest
		// level.
		return childMembers.isEmpty();
	}

	@Override
	public ITransactionalAxisMember retrieveChild(String name) {
		// This is a linear scan on name rather than on the map key, and the first matching child
		// is returned.
		for (IParentAxisMember member : childMembers.values()) {
			if (member.getName().equals(name)) {
				return (ITransactionalAxisMember) member;
			}
		}
		return null;
	}

	/**
	 * The count is added to this member and to each member down the path, so a member's count
	 * includes its descendants' contributions. The count has already been added here when a deeper
	 * level throws.
	 */
	@Override
	public void contributeMember(IHierarchy hierarchy, final Object[] memberPath, long contributionCount)
			throws ContributionException {
		// Increment this member count.
		contributorCount += contributionCount;
		// Check whether we are on a leaf node.
		List<? extends ILevel> levels = hierarchy.getLevels();
		int levelCount = levels.size();
		// Members at the last level end the descent. memberPath is indexed by depth, so index 0
		// belongs to the root.
		if (depth == levelCount - 1)
			return;
		// Otherwise, we need to propagate the contribution to the right child.
		int childDepth = depth + 1;
		ILevel childLevel = levels.get(childDepth);
		Object childDiscriminator = memberPath[childDepth];
		// A null discriminator ends the descent here, unless the child level's classification must
		// be contributed to.
		if (childDiscriminator == null) {
			if (childLevel.getLevelInfo().getClassificationType().shouldBeContributedTo()) {
				throw new ContributionException("Cannot have a null contribution for level " + childLevel.getLevelInfo());
			}
			return;
		}
		IParentAxisMember selectedChild = _contribute(hierarchy, childLevel, childDiscriminator);
		selectedChild.contributeMember(hierarchy, memberPath, contributionCount);
	}

	/**
	 * Counts of member are copied into this subtree: its own count when contributeCount is set,
	 * otherwise 1. A null path entry at the child level copies every child of member under the
	 * same discriminator.
	 */
	@Override
	public void contribute(IHierarchy hierarchy, IParentAxisMember member, Object[] path, boolean contributeCount) {
		// Increment this member count.
		contributorCount +=
				contributeCount ? ((ITransactionalAxisMember) member).getContributorsCount() : 1;
		// Check whether we are on a leaf node.
		List<? extends ILevel> levels = hierarchy.getLevels();
		int levelCount = levels.size();
		if (depth == levelCount - 1)
			return;

		// Otherwise, we need to propagate the contribution to the right child.
		int childDepth = depth + 1;
		ILevel childLevel = levels.get(childDepth);
		Object childDiscriminator = path[childDepth];
		if (childDiscriminator == null) {
			for (Map.Entry<Object, ? extends IParentAxisMember> childEntry : member.getChildren().entrySet()) {
				IParentAxisMember childMember = childEntry.getValue();
				IParentAxisMember selectedChild = _contribute(hierarchy, childLevel, childEntry.getKey());
				selectedChild.contribute(hierarchy, childMember, path, contributeCount);
			}
		} else {
			IParentAxisMember selectedChild = _contribute(hierarchy, childLevel, childDiscriminator);
			selectedChild.contribute(hierarchy, member, path, contributeCount);
		}
	}

	@Override
	public void contribute(IHierarchy hierarchy, IAxisMember member, boolean incrementCount) {
		// Increment this member count.
		if (incrementCount) {
			contributorCount += 1;
		}
		// Check whether we are on a leaf node.
		List<? extends ILevel> levels = hierarchy.getLevels();
		int levelCount = levels.size();
		// The descent stops at the last level or at the depth of member itself, and member's
		// ancestors choose the child at each step.
		if (depth == levelCount - 1 || depth == member.getDepth())
			return;
		// Otherwise, we need to propagate the contribution to the right child.
		int childDepth = depth + 1;
		ILevel childLevel = levels.get(childDepth);
		Object childDiscriminator = AxisMember.getAncestorAtDepth(member, childDepth).getDiscriminator();
		IParentAxisMember selectedChild = _contribute(hierarchy, childLevel, childDiscriminator);
		selectedChild.contribute(hierarchy, member, incrementCount);
		return;
	}

	/**
	 * Retrieves the child with the given discriminator, creating it if needed.
	 * @param hierarchy The current hierarchy containing this member
	 * @param childLevel The level of this child
	 * @param discriminator The child discriminator
	 * @return The child with the given discriminator
	 */
	protected IParentAxisMember _contribute(IHierarchy hierarchy, ILevel childLevel, Object discriminator) {
		// Children are keyed by discriminator and created on demand through the hierarchy, which
		// must be an AxisHierarchy. The new child's name is the discriminator's toString.
		ITransactionalAxisMember selectedChild = childMembers.get(discriminator);
		if (selectedChild == null) {
			AxisHierarchy _hierarchy = (AxisHierarchy) hierarchy;
			selectedChild = _hierarchy.createMember(discriminator, discriminator.toString(), this);
			childMembers.put(selectedChild.getDiscriminator(), selectedChild);
		}
		return selectedChild;
	}

	public void merge(IHierarchy baseHierarchy, IHierarchy HierarchyToMerge, IParentAxisMember memberToMerge,
			boolean toRemove, List<IMember> added, List<IMember> removed) throws MergeException {

		if (toRemove) {
			MergeUtils.removeMerge(baseHierarchy, HierarchyToMerge, this, memberToMerge, removed);
		} else {
			MergeUtils.addMerge((AxisHierarchy) baseHierarchy, HierarchyToMerge, this, memberToMerge, added);
		}
	}

	@Override
	public void mergeLeafMemberValues(IHierarchy baseHierarchy, IHierarchy toMergeHierarchy,
			IParentAxisMember toMergeMember, boolean toRemove) {
		mergeMemberValues(baseHierarchy, toMergeHierarchy, toMergeMember, toRemove);

	}

	/**
	 * Computes and returns the hash code of this member.
	 * 
	 * @return The computed hashcode.
	 */
	protected int computeHashCode() {
		int hash = discriminator == null ? 0 : discriminator.hashCode();
		if (parent != null) {
			hash = 31 * hash + parent.hashCode();
		}
		return hash;
	}

	@Override
	public int hashCode() {
		return hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares discriminators and, recursively, parents, matching computeHashCode.
		if (obj == null || !(obj instanceof IParentAxisMember)) {
			return false;
		}
		final IParentAxisMember member = (IParentAxisMember) obj;
		if (discriminator == null ? member.getDiscriminator() != null : !discriminator.equals(member.getDiscriminator())) {
			return false;
		}
		if (parent == null ? member.getParent() != null : !parent.equals(member.getParent())) {
			return false;
		}
		return true;
	}

	@Override
	public ITransactionalAxisMember clone() {
		// Children are cloned recursively. Each cloned child keeps the parent its original had,
		// which still satisfies equals and hashCode.
		TransactionalAxisMember cloned = createClone();
		cloned.contributorCount = this.contributorCount;
		final Map<Object, ITransactionalAxisMember> clonedChildren = cloned.getChildren();
		for (Map.Entry<Object, ITransactionalAxisMember> childMember : childMembers.entrySet()) {
			Object childDiscriminator = childMember.getKey();
			ITransactionalAxisMember child = childMember.getValue();
			clonedChildren.put(childDiscriminator, child.clone());
		}
		return cloned;
	}

	/**
	 * @return a clone without children.
	 */
	protected TransactionalAxisMember createClone() {
		// The constructor resets the count to 0 and creates an empty children map, and clone
		// restores both.
		return new TransactionalAxisMember(this.discriminator, this.name, this.levelInfo, this.parent, this.deepestLvl);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(96);
		builder.append("AxisMember [discriminator=");
		builder.append(discriminator);
		builder.append(", depth=");
		builder.append(depth);
		builder.append(", contributorCount=");
		builder.append(contributorCount);
		builder.append(", path=");
		builder.append(Arrays.toString(getObjectPath()));
		builder.append(']');
		return builder.toString();
	}

	@Override
	public void mergeMemberValues(IHierarchy baseHierarchy, IHierarchy toMergeHierarchy,
			IParentAxisMember toMergeMember, boolean toRemove) {

		if (toRemove) {
			// The count is subtracted before the check, so it is left negative when the exception
			// is thrown.
			this.contributorCount -= ((ITransactionalAxisMember) toMergeMember).getContributorsCount();
			if (contributorCount < 0) {
				throw new IllegalStateException("Contributors count is negative for " + this);
			}
		} else {
			this.contributorCount += ((ITransactionalAxisMember) toMergeMember).getContributorsCount();
		}
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return getLevelInfo().getHierarchyInfo();
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

}
