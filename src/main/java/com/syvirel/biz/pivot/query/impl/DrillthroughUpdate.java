/*
 * Carries one drillthrough continuous-query update: an epoch, the added and removed rows held by
 * the superclass, the updated rows as a pair of lists, and a refresh flag. The left list holds old
 * rows and the right list holds new rows, matched by index.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.impl.ContinuousQueryUpdate;

import java.util.List;

public class DrillthroughUpdate extends ContinuousQueryUpdate<List<IDrillthroughRow>> implements IDrillthroughUpdate {

	protected final long epoch;

	protected final IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> updated;

	protected final boolean refresh;

	public DrillthroughUpdate(
			long epoch, 
			IContinuousQuery<List<IDrillthroughRow>, ?> continuousQuery,
			Object event,
			List<IDrillthroughRow> added,
			List<IDrillthroughRow> removed,
			IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> updated,
			boolean refresh
			) {
		super(continuousQuery, event, added, removed);
		this.epoch = epoch;
		this.updated = updated;
		this.refresh = refresh;
	}
	
	public long getEpoch() {
		return epoch;
	}

	public IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> getUdpated() {
		return updated;
	}

	public boolean isRefreshed() {
		return refresh;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("added \n");
		for (IDrillthroughRow a : added) {
			sb.append(a);
			sb.append("\n");
		}
		
		sb.append("removed \n");
		for (IDrillthroughRow r : removed) {
			sb.append(r);
			sb.append("\n");
		}		
		
		sb.append("updated \n");
		List<IDrillthroughRow> old = updated.getLeft();
		List<IDrillthroughRow> newD = updated.getRight();
		// Loops over the old list's size and reads the new list at the same index, so both lists
		// must be the same length.
		for (int i = 0; i < old.size(); i++) {
			sb.append("old ");
			sb.append(old.get(i));
			sb.append("new ");
			sb.append(newD.get(i));
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
