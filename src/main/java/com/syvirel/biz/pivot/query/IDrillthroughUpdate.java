package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

import java.util.List;

/**
 *
 * The result data of a drillthrough continuous query
 * 
 * <p>
 * This update represents a state change of the query result as follows:
 * <ul>
 * <li> Before any setValue event occurred on the used {@link IMultiVersionActivePivot}
 *   / {@link IActivePivot}, this returns the result of the base query.</li>
 * <li> After each update process this returns the rows of the result which have been updated.</li>
 * </ul>
 * The returned pair contains the values of the updated rows before and after the update.
 * 
 */
public interface IDrillthroughUpdate extends IContinuousQueryUpdate<List<IDrillthroughRow>> {
	
	/**
	 * The version of the {@link IActivePivot} that corresponds 
	 * to this update or < 0 for the initial update.
	 */
	public long getEpoch();
	
	/**
	 * Return the rows of the result which have been updated.
	 * 
	 * The returned pair contains the values of the updated rows before and after the update.
	 * 
	 * @return The updated rows.
	 */
	public IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> getUdpated();
	
	/**
	 * Return True to indicate that only {@link #getNew() } must be take in account as new
	 * on the user side. The state of all the rows is undefined, in particular user can't have
	 * any state in its client representation.
	 * 
	 * @return True if user must use only {@link #getNew() } and forget its current state.
	 */
	public boolean isRefreshed();
}
