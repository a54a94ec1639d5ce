package com.syvirel.biz.pivot.query.missing;

import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.List;

/**
 * Interface of the unresolved path located on a {@link IHierarchy}
 * 
 *
 */
public interface IUnresolvedPath {

	/**
	 * Checks if path is resolved after last update
	 * and updates partially resolved path if any.
	 * 
	 * @param lastUpdate last subspace update
	 * 
	 * @return <code>true</code> if path has been fully resolved
	 */
	public boolean resolve(IActivePivotTransactionInfo lastUpdate);
	
	/**
	 * @return the unresolved path's solving members
	 */
	public List<? extends IAxisMember> getSolvingMembers();
}
