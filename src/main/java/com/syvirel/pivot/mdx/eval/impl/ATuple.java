package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * Base of the tuples: hierarchies, copies, equality and printing come from the members.
 */
public abstract class ATuple implements ITuple {

	@Override
	public IMdxHierarchy getHierarchy(int index) {
		// The hierarchy is read from the member, so subclasses only supply getMember and
		// getHierarchyCount.
		return getMember(index).getHierarchy();
	}

	@Override
	public IMdxMember[] arrayCopy() {
		final IMdxMember[] result = new IMdxMember[getHierarchyCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getMember(i);
		}
		return result;
	}

	@Override
	public abstract ITuple clone();

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ITuple)) {
			return false;
		}
		// Any ITuple can be equal to this one. Members are compared position by position, so the
		// same members in another hierarchy order give unequal tuples.
		final ITuple o = (ITuple) obj;
		final int n = getHierarchyCount();
		if (n != o.getHierarchyCount()) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (!getMember(i).equals(o.getMember(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (int i = 0; i < getHierarchyCount(); i++) {
			// Same formula as List.hashCode over the members and uses only the members, like
			// equals. For example, one member with hash 5 gives 31 * 1 + 5 = 36.
			h = 31 * h + getMember(i).hashCode();
		}
		return h;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < getHierarchyCount(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(getMember(i));
		}
		return sb.append(')').toString();
	}

}
