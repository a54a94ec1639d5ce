package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;

import java.util.List;

/**
 * {@link IHierarchy Hierarchy} that collects contributions at leaf and parent levels.
 *
 */
public interface IAxisHierarchyCollector extends IHierarchyCollector, IAxisHierarchy {

	/**
	 * Narrows the return type so callers get parent axis members, which carry the child links that
	 * contributions and recursive removals walk.
	 */
	@Override
	public List<? extends IParentAxisMember> retrieveMembers(int index);

	/**
	 * Same narrowing as the index-based lookup, for a path given as member objects.
	 */
	@Override
	public List<? extends IParentAxisMember> retrieveMembers(Object[] path);

	/**
	 * Same narrowing as the index-based lookup, for a path given as member names.
	 */
	@Override
	public List<? extends IParentAxisMember> retrieveMembers(String[] path);

	/**
	 * The clone stays a collector, so it can keep receiving contributions after copying.
	 */
	@Override
	IAxisHierarchyCollector cloneWithMembers(final List<? extends IMember> members);

	/**
	 * Contributes to the collector with a list of axis members.
	 *
	 * @param contributed Whether the members were added (true) or removed (false) from parent hierarchy.
	 * @param members A list of axis members. If {@code contributed} is {@code true},
	 * members can be added using delta info, otherwise they must be recursively deleted.
	 */
	void contributeMembers(boolean contributed, List<? extends IAxisMember> members);
}
