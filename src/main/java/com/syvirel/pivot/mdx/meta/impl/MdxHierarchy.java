package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A hierarchy of the cube: its levels, and the members of the cube version read level by level.
 */
public class MdxHierarchy implements IMdxHierarchy {

	/** Name shown as default member of a hierarchy with an ALL level and no member. */
	public static final String ALL_MEMBER_NAME = "AllMember";

	protected final MdxCube cube;

	protected final IMdxDimension dimension;

	protected final IHierarchy hierarchy;

	protected final List<IMdxLevel> levels = new ArrayList<>();

	/** Default member given by the MDX context, as a path of names; null if none. */
	protected List<String> contextDefaultPath;

	public MdxHierarchy(MdxCube cube, IMdxDimension dimension, IHierarchy hierarchy) {
		this.cube = cube;
		this.dimension = dimension;
		this.hierarchy = hierarchy;
		final List<? extends ILevel> l = hierarchy.getLevels();
		for (int i = 0; i < l.size(); i++) {
			// The ordinal of a level is its index in the cube hierarchy's list of levels.
			levels.add(new MdxLevel(this, l.get(i).getLevelInfo(), i));
		}
	}

	void setContextDefaultPath(List<String> path) {
		this.contextDefaultPath = path;
	}

	@Override
	public String getName() {
		return hierarchy.getName();
	}

	@Override
	public String getUniqueName() {
		return MdxUtil.hierarchyUniqueName(this);
	}

	@Override
	public IMdxCube getCube() {
		return cube;
	}

	@Override
	public IMdxDimension getDimension() {
		return dimension;
	}

	@Override
	public int getOrdinal() {
		return hierarchy.getOrdinal();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchy.getHierarchyInfo();
	}

	@Override
	public IHierarchy getActivePivotHierarchy() {
		return hierarchy;
	}

	@Override
	public int getLevelCount() {
		return levels.size();
	}

	@Override
	public IMdxLevel getLevel(int ordinal) {
		return levels.get(ordinal);
	}

	/** @return true if the first level is the ALL level */
	public boolean hasAllLevel() {
		return !levels.isEmpty()
				&& levels.get(0).getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL;
	}

	/** @return the members of the first level */
	public List<IMdxFixedMember> getRootMembers() {
		// The measures hierarchy returns all its measures. Any other hierarchy returns its first
		// level.
		final List<? extends IMember> roots = hierarchy instanceof IMeasureHierarchy
				? ((IMeasureHierarchy) hierarchy).retrieveMembers()
				: hierarchy.retrieveMembers(0);
		final List<IMdxFixedMember> result = new ArrayList<>(roots.size());
		for (IMember m : roots) {
			// New wrappers are built on every call, so compare members with equals, never with ==.
			result.add(new PivotMember(this, m, null));
		}
		return result;
	}

	/**
	 * @param member a member of this hierarchy
	 * @return its children in the cube version (no calculated member)
	 */
	public List<IMdxFixedMember> getChildren(IMdxFixedMember member) {
		// Only cube members of axis hierarchies have children. Calculated members, empty members
		// and measures have none.
		if (!(member instanceof PivotMember) || !(hierarchy instanceof IAxisHierarchy)) {
			return Collections.emptyList();
		}
		final IMember m = ((PivotMember) member).getActivePivotMember();
		if (!(m instanceof IAxisMember)) {
			return Collections.emptyList();
		}
		final List<? extends IAxisMember> children = ((IAxisHierarchy) hierarchy).getChildren((IAxisMember) m);
		if (children == null) {
			return Collections.emptyList();
		}
		final List<IMdxFixedMember> result = new ArrayList<>(children.size());
		for (IAxisMember c : children) {
			// The child keeps the given member as parent, so its depth is one more than the
			// parent's.
			result.add(new PivotMember(this, c, (PivotMember) member));
		}
		return result;
	}

	/**
	 * @param levelOrdinal a level
	 * @param ancestor a member above that level, null for all the members of the level
	 * @return the members of the cube version on that level, under the ancestor
	 */
	public List<IMdxFixedMember> getMembers(int levelOrdinal, IMdxFixedMember ancestor) {
		List<IMdxFixedMember> current;
		int depth;
		// depth holds the ordinal of the level in current. The roots are level 0, and an ancestor
		// of depth d is on level d - 1.
		if (ancestor == null) {
			current = getRootMembers();
			depth = 0;
		} else if (levelOrdinal < ancestor.getDepth()) {
			// nothing is strictly under the ancestor on that level
			return Collections.emptyList();
		} else {
			current = Collections.singletonList(ancestor);
			depth = ancestor.getDepth() - 1;
		}
		// Descends one level per round. An ancestor of depth 2 with level 3 takes two rounds of
		// children.
		while (depth < levelOrdinal) {
			final List<IMdxFixedMember> next = new ArrayList<>();
			for (IMdxFixedMember m : current) {
				next.addAll(getChildren(m));
			}
			current = next;
			depth++;
		}
		return current;
	}

	@Override
	public IMdxMember getDefaultMember() {
		if (contextDefaultPath != null && !contextDefaultPath.isEmpty()) {
			// A path that resolves to no member falls back to the default rules below.
			final IMdxFixedMember m = cube.lookupMember(this, contextDefaultPath.toArray(new String[0]));
			if (m != null) {
				return m;
			}
		}
		final List<IMdxFixedMember> roots = getRootMembers();
		if (roots.isEmpty()) {
			// null when the version holds no member on the first level.
			return null;
		}
		if (MdxUtil.isMeasureHierarchy(this)) {
			for (IMdxFixedMember m : roots) {
				// The measures hierarchy prefers the count measure over its first measure.
				if (IMeasureHierarchy.COUNT_ID.equals(m.getName())) {
					return m;
				}
			}
		}
		return roots.get(0);
	}

	@Override
	public String getDefaultMemberNameWhenEmpty() {
		// Matches the member the first contribution creates: the count measure, or the member of
		// the ALL level.
		if (MdxUtil.isMeasureHierarchy(this)) {
			return IMeasureHierarchy.COUNT_ID;
		}
		return ALL_MEMBER_NAME;
	}

	@Override
	public boolean equals(Object obj) {
		// Hierarchies are equal on the same ordinal in the same cube instance.
		return obj instanceof IMdxHierarchy && ((IMdxHierarchy) obj).getOrdinal() == getOrdinal()
				&& ((IMdxHierarchy) obj).getCube() == cube;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal hierarchies share an ordinal.
		return getOrdinal();
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

}
