package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the cube element a dotted name designates:
 * <ul>
 * <li><code>[set]</code>: a named set;</li>
 * <li><code>[dimension]</code>, <code>[dimension].[hierarchy]</code>: a dimension, a hierarchy
 * (a hierarchy name alone also works when no dimension has that name);</li>
 * <li><code>[dimension].[hierarchy].[level]</code>: a level;</li>
 * <li><code>[dimension].[hierarchy].[name].[name]...</code>: a member, by its path of names from
 * the first level, the member of the ALL level may be left out;
 * <code>[dimension].[hierarchy].[level].[name]</code> also finds a member by level;
 * <code>[Measures].[name]</code> a measure.</li>
 * </ul>
 * A name whose hierarchy exists but designates none of its elements gives an
 * {@link IUnknownMdxMember}; a name that designates no hierarchy gives null.
 */
public class OlapElementLookup {

	/**
	 * A member a name designates in a hierarchy that has no such member.
	 */
	public interface IUnknownMdxMember extends IMdxMember {

		/** @return the name that was looked up */
		List<String> getPath();
	}

	private OlapElementLookup() {
	}

	/**
	 * @param cube the cube
	 * @param parts the unquoted parts of the name
	 * @return the element, an {@link IUnknownMdxMember}, or null
	 */
	public static IMdxOlapElement get(IMdxCube cube, List<String> parts) {
		if (parts.isEmpty()) {
			return null;
		}
		// The cube must be an MdxCube, or the cast throws ClassCastException.
		final MdxCube c = (MdxCube) cube;
		// Named sets are looked up only for one-part names, and they win over a dimension of the
		// same name.
		if (parts.size() == 1) {
			final IMdxNamedSet set = cube.lookupNamedSet(parts.get(0));
			if (set != null) {
				return set;
			}
		}
		final IMdxDimension dim = cube.lookupDimension(parts.get(0));
		IMdxHierarchy hier;
		int next;
		if (dim == null) {
			// With no dimension of that name, the first part is tried as a hierarchy name.
			hier = c.lookupHierarchy(parts.get(0));
			if (hier == null) {
				return null;
			}
			next = 1;
		} else {
			if (parts.size() == 1) {
				return dim;
			}
			hier = cube.lookupHierarchy(dim, parts.get(1));
			next = 2;
			if (hier == null) {
				// When the second part is not a hierarchy of the dimension, the default hierarchy
				// is used and the second part is read as a member or level name. Example:
				// [Time].[X] looks up [X] in the default hierarchy of Time.
				hier = dim.getDefaultHierarchy();
				next = 1;
			}
		}
		final List<String> rest = parts.subList(next, parts.size());
		if (rest.isEmpty()) {
			return hier;
		}

		// A member by its path of names
		IMdxFixedMember member = cube.lookupMember(hier, rest.toArray(new String[0]));
		// Retries with the name of the first top member put in front, so [Geo].[France] becomes
		// [<top member>, France]. This needs an ALL level and at least one top member in the cube
		// version.
		if (member == null && MdxUtil.allMemberName(hier) != null) {
			final List<String> withAll = new ArrayList<>(rest.size() + 1);
			final List<IMdxFixedMember> top = cube.expandPivot(Members.returnTopMembers(hier));
			if (!top.isEmpty()) {
				withAll.add(top.get(0).getName());
				withAll.addAll(rest);
				member = cube.lookupMember(hier, withAll.toArray(new String[0]));
			}
		}
		if (member != null) {
			return member;
		}

		// A level, or a member of a level
		final IMdxLevel level = cube.lookupLevel(hier, rest.get(0));
		if (level != null) {
			if (rest.size() == 1) {
				return level;
			}
			// A level followed by a name is searched only when exactly two parts remain. The first
			// member whose name matches, as the cube compares names, is taken, calculated members
			// included.
			if (rest.size() == 2) {
				IMdxFixedMember found = null;
				for (IMdxFixedMember m : cube.expand(Members.rangeMemberForLevel(level))) {
					if (c.same(rest.get(1), m.getName())) {
						found = m;
						break;
					}
				}
				if (found != null) {
					return found;
				}
			}
		}
		// The unknown member keeps all the given parts, not only those after the hierarchy.
		return new UnknownMember(hier, parts);
	}

	/**
	 * A member a name designates in a hierarchy that has no such member.
	 */
	protected static class UnknownMember implements IUnknownMdxMember {

		protected final IMdxHierarchy hierarchy;

		protected final List<String> path;

		protected UnknownMember(IMdxHierarchy hierarchy, List<String> path) {
			this.hierarchy = hierarchy;
			// Copied, so later changes to the caller's list do not alter the path.
			this.path = new ArrayList<>(path);
		}

		@Override
		public List<String> getPath() {
			return path;
		}

		@Override
		public IMdxHierarchy getHierarchy() {
			return hierarchy;
		}

		@Override
		public IMdxLevel getLevel() {
			return hierarchy.getLevel(0);
		}

		@Override
		public IMdxMember getParent() {
			return null;
		}

		@Override
		public int getDepth() {
			return 1;
		}

		@Override
		public Object getDiscriminator() {
			return path.get(path.size() - 1);
		}

		@Override
		public String getName() {
			return path.get(path.size() - 1);
		}

		@Override
		public String getUniqueName() {
			return new CompoundIdentifier(path).toString();
		}

		@Override
		public String toString() {
			return getUniqueName();
		}

	}

}
