package com.syvirel.biz.pivot.query.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.query.IContinuousQuery;

import java.util.Map;

/**
 * Refer to active pivot version and notification id for the update.
 *
 * @param <R> Type of the update
 */
public class ContinuousQueryUpdateWithBranches<R> extends VersionedContinuousQueryUpdate<R> implements IContinuousQueryUpdateWithBranches<R> {

	/** The observed heads */
	protected final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

	/**
	 * constructor
	 *
	 * @param pivot the activePivotVersion
	 * @param datastore the datastore version
	 * @param heads the observed heads
	 * @param continuousQuery the continuous query
	 * @param notification the event
	 * @param notificationId event id
	 * @param added the added update
	 * @param removed the removed update
	 */
	public ContinuousQueryUpdateWithBranches(
			final IActivePivotVersion pivot,
			final IDatastoreVersion datastore,
			final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
			final IContinuousQuery<R, ?> continuousQuery,
			final Object notification,
			final long notificationId,
			final R added,
			final R removed) {
		// The parent stores the version, notification and added/removed parts. This class only
		// adds the observed heads.
		super(pivot, datastore, continuousQuery, notification, notificationId, added, removed);
		// The map is kept by reference, not copied. A null map is accepted.
		this.heads = heads;
	}

	/**
	 * @return the multiversion branches being observed
	 */
	@Override
	public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
		// Returns the same map instance given to the constructor, so later changes by its owner
		// show through here.
		return this.heads;
	}

}
