package com.syvirel.biz.pivot.query.missing.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * {@link IUnresolvedPath} implementation used internally by {@link MissingLocationsQuery}s.
 * </p>
 * <p>
 * It stores the name path of the member that was not found,
 * plus the members that resolved it once a resolution attempt
 * performed by the {@link MissingLocationsSolver} succeeded. 
 * </p>
 */
public class UnresolvedPath implements IUnresolvedPath {

	/** Hierarchy ordinal of the unresolved path */
	private final int hierarchyOrdinal;
	/** Axis path to the last node of the unresolved path */
	private final String[] path;
	/** Solving members resolving lazily  {@link #path} */
	private List<? extends IAxisMember> solvingMembers = null;

	/**
	 * Constructor.
	 * 
	 * @param hierarchyOrdinal the owning hierarchy ordinal
	 * @param path path to the missing member
	 */
	public UnresolvedPath(int hierarchyOrdinal, String[] path) {
		// The check runs only with assertions enabled, and its message shows the path.
		assert 0 != hierarchyOrdinal : Arrays.toString(path);
		this.hierarchyOrdinal = hierarchyOrdinal;
		this.path = path;
	}

	@Override
	public boolean resolve(IActivePivotTransactionInfo transactionInfo) {
		// Once resolved, later commits leave the solving members untouched and this keeps
		// returning true.
		if (!this.isResolved()) {
			// Check if it resolves considering newMembers added to the hierarchy
			for (final Map.Entry<IHierarchy,List<? extends IMember>> entry : transactionInfo.getNewMembers().entrySet()) {
				// Only the first hierarchy with this ordinal is examined. Finding no match there
				// sets solvingMembers to null, so the path stays unresolved.
				if (entry.getKey().getHierarchyInfo().getOrdinal() == hierarchyOrdinal) {
					// The cast is unchecked and assumes the new members of the hierarchy are axis
					// members.
					List<? extends IAxisMember> members = (List<? extends IAxisMember>) entry.getValue();
					solvingMembers = retrieveMembers(members, path);
					break;
				}
			}
		}
		return this.isResolved();
	}

	/**
	 * Performs a walk within the member tree to resolve {@link UnresolvedPath#path} to its resolving members,
	 * hence resolution depends on the commit changes happened on that particular hierarchy.
	 * 
	 * @param members the members to resolve this path
	 * @param path the path to search
	 */
	private static List<IAxisMember> retrieveMembers(List<? extends IAxisMember> members, String[] path) {
		final List<IAxisMember> matches = new LinkedList<>();
		nextMember: for (IAxisMember member : members) {

			// The code treats path[d] as the name of the ancestor at depth d. For {"A","B","C"}, a
			// new member at depth 4 is walked up two parents to depth 2, and then C, B and A are
			// compared going upward.
			int depth = path.length - 1;
			// Goes to the expected depth
			for(; member.getDepth() > depth; member = member.getParent());
			// The match is the ancestor at the path's depth, so a deeper new member resolves the
			// path through it. Several new members under it add it several times.
			IAxisMember match = member;

			// Checks the upper path
			for(; depth >= 0; --depth) {
				if (!member.getName().equals(path[depth])) {
					continue nextMember;
				}
				
				member = member.getParent();
			}
			matches.add(match);
		}
		// null on no match keeps isResolved false.
		return matches.isEmpty() ? null : matches;
	}

	public List<? extends IAxisMember> getSolvingMembers() {
		return this.solvingMembers;
	}

	/** @return <code>true</code> if at least one of the newly added members matches the path, false otherwise */
	protected final boolean isResolved() {
		return solvingMembers != null && !solvingMembers.isEmpty();
	}

	@Override
	public int hashCode() {
		// Only the ordinal and the path content count, not the solving members. The same path from
		// different queries therefore shares one solver entry.
		final int prime = 31;
		int result = 1;
		result = prime * result + hierarchyOrdinal;
		result = prime * result + Arrays.hashCode(path);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UnresolvedPath other = (UnresolvedPath) obj;
		if (hierarchyOrdinal != other.hierarchyOrdinal)
			return false;
		if (!Arrays.equals(path, other.path))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Names are joined with a backslash, so {"A","B"} gives "A\B". The trailing separator is
		// dropped, and an empty path gives an empty string.
		for (int i = 0; i < path.length; ++i) {
			sb.append(this.path[i]).append("\\");
		}
		if (path.length != 0) {		
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
}
