package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.meta.impl.RangeMember;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Names, paths, kinds and ranges of members.
 */
public class Members {

	private Members() {
	}

	/** @return true for a measure (a member of the measures hierarchy) */
	public static boolean isMeasure(IMdxMember member) {
		return MdxUtil.isMeasureHierarchy(member.getHierarchy());
	}

	/** @return true for the member of the ALL level */
	public static boolean isAll(IMdxMember member) {
		// All three tests must hold: a member on the first level is taken for the ALL member only
		// when its level is classified ALL and it has a discriminator.
		return member.getDepth() == 1 && member.getDiscriminator() != null
				&& member.getLevel().getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL;
	}

	/** @return false for a hidden measure or calculated member */
	public static boolean isVisible(IMdxFixedMember member) {
		// Calculated members defer to their own visibility rule. Cube members are hidden only when
		// they are measures marked invisible. Any other kind counts as visible.
		if (member instanceof IMdxFormulaMember) {
			return MdxUtil.isVisible((IMdxFormulaMember) member);
		}
		if (member instanceof IMdxPivotMember) {
			final IMember m = ((IMdxPivotMember) member).getActivePivotMember();
			return !(m instanceof IMeasureMember) || ((IMeasureMember) m).isVisible();
		}
		return true;
	}

	/** @return the names of the member and its ancestors, from the first level */
	public static String[] namePath(IMdxMember member) {
		// The array has one slot per level down to the member. If the parent chain ends early, the
		// leading slots stay null.
		final String[] path = new String[member.getDepth()];
		IMdxMember m = member;
		for (int i = path.length - 1; i >= 0 && m != null; i--) {
			path[i] = m.getName();
			m = m.getParent();
		}
		return path;
	}

	/** @return the captions of the member and its ancestors, from the first level */
	public static List<String> captionPath(IMdxMember member) {
		final List<String> path = new ArrayList<>(member.getDepth());
		// The chain is walked upwards and then reversed. Its length follows the parents rather
		// than the depth. Members that are not fixed give their name instead of a caption.
		for (IMdxMember m = member; m != null; m = m.getParent()) {
			path.add(m instanceof IMdxFixedMember ? MdxMemberProperties.getCaption((IMdxFixedMember) m) : m.getName());
		}
		Collections.reverse(path);
		return path;
	}

	/** @return the member and its ancestors, from the first level */
	public static List<IMdxFixedMember> memberPath(IMdxFixedMember member) {
		final List<IMdxFixedMember> path = new ArrayList<>(member.getDepth());
		for (IMdxFixedMember m = member; m != null; m = m.getParent()) {
			path.add(m);
		}
		Collections.reverse(path);
		return path;
	}

	/** @return the unique name of the member: its hierarchy, then the names of its path */
	public static String uniqueName(IMdxMember member) {
		// Each name of the path is quoted on its own and joined with a dot after the hierarchy's
		// unique name.
		final StringBuilder sb = new StringBuilder(MdxUtil.hierarchyUniqueName(member.getHierarchy()));
		for (String n : namePath(member)) {
			sb.append('.').append(CompoundIdentifier.quote(n));
		}
		return sb.toString();
	}

	/** @return the unique name of the level of the member */
	public static String levelUniqueName(IMdxMember member) {
		return MdxUtil.levelUniqueName(member.getLevel());
	}

	/** @return the range of all the members of the level */
	public static IMdxMember rangeMemberForLevel(IMdxLevel level) {
		return new RangeMember(level, null);
	}

	/** @return the range of the members of the first level of the hierarchy */
	public static IMdxMember returnTopMembers(IMdxHierarchy hierarchy) {
		// Level 0 is the first level of the hierarchy.
		return new RangeMember(hierarchy.getLevel(0), null);
	}

	/**
	 * @return the range of the children of the member (empty when the member is on the last
	 *         level)
	 */
	public static IMdxMember quickDrilldown(IMdxFixedMember member) {
		final IMdxHierarchy h = member.getHierarchy();
		// Depth counts levels from 1, so it is also the 0-based index of the child level: a member
		// at depth 2 (level 1) has its children on level 2.
		final int childLevel = member.getDepth();
		// On the last level, a range of the last level under the member: it holds no member
		return new RangeMember(h.getLevel(Math.min(childLevel, h.getLevelCount() - 1)), member);
	}


}
