package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * A tuple holding its members in an array.
 */
public class Tuple extends ATuple {

	/** The members. */
	protected final IMdxMember[] members;

	/**
	 * @param members the members, one per hierarchy
	 * @param copy true to copy the array, false to keep it as given
	 */
	public Tuple(IMdxMember[] members, boolean copy) {
		// With copy false, the tuple shares the caller's array, so the caller must not change it
		// afterwards.
		this.members = copy ? members.clone() : members;
	}

	/** A tuple of one member. */
	public Tuple(IMdxMember member) {
		this(new IMdxMember[] { member }, false);
	}

	@Override
	public IMdxMember getMember(int index) {
		return members[index];
	}

	@Override
	public int getHierarchyCount() {
		return members.length;
	}

	@Override
	public ITuple clone() {
		// Only the array is copied; the clone shares the member objects.
		return new Tuple(members, true);
	}

}
