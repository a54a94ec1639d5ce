/*
 * Turns a map query into the underlying stream's query. It looks up the query's pivot, applies the
 * query's context values to it, resolves branch and epoch into a pivot version, rewrites the
 * context values with an as-of epoch and branch, then calls doConvertQuery. The pivot's earlier
 * context is restored afterwards.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.query.IMapQuery;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;

import java.util.List;

public abstract class AMapDelegateStream<Q extends IMapQuery<?>,D extends IQuery<?>> extends ADelegateStream<Q,D> {
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param query
	 *            the initial query.
	 * @param streamProperties
	 *            the stream properties.
	 * @param publisher
	 *            the publisher to register to.
	 *
	 */
	public AMapDelegateStream(
			Q query,
			IStreamProperties streamProperties,
			IStreamPublisher publisher) {
		super(query, streamProperties, publisher);
	}

	@Override
	protected D convertQuery(Q query) throws QuartetException {
		final String pivotId = query.getPivotId();
		// Relies on setActivePivotManager having been called before init or updateQuery trigger
		// the conversion.
		final IMultiVersionActivePivot mPivot =
		 (IMultiVersionActivePivot)this.activePivotManager.getActivePivots().get(pivotId);
		// The query's context values go onto the pivot's shared context so branch and epoch
		// extraction sees them; the returned snapshot is what finally restores.
		IContextSnapshot oldSnapshot = ServicesUtil.applyContextValues(mPivot, query.getContextValues(), true);
		try {
			IPair<String, Long> targetPivotVersion = ServicesUtil.extractBranchAndEpoch(query, mPivot);
			String branch = targetPivotVersion.getLeft();
			long targetEpochId = targetPivotVersion.getRight();
			IActivePivotVersion pivotVersion = ServicesUtil.extractPivotVersion(mPivot, targetEpochId, branch);

			// An epoch id of -1 means that no as-of epoch is set
			final IAsOfEpoch newAsOf =  targetEpochId == -1L ? null : ServicesUtil.createCompatibleAsOfEpoch(mPivot, pivotVersion);
			List<? extends IContextValue> newContextValues = ServicesUtil.adaptContextValues(
					query.getContextValues(),
					newAsOf);
			// A null branch leaves the as-of-adjusted list as it is.
			if(null != branch) {
				newContextValues = ServicesUtil.adaptContextValues(newContextValues, new Branch(branch));
			}
			return doConvertQuery(pivotVersion, newContextValues, query);
		}finally {
			// Runs even when extraction or doConvertQuery throws, so the pivot context never keeps
			// this query's values.
			ServicesUtil.replaceContextValues(mPivot.getContext(), oldSnapshot);
		}
	}

	/**
	 * Called while the query's context values are still applied to the pivot.
	 */
	abstract protected D doConvertQuery(IActivePivotVersion pivotVersion, List<? extends IContextValue> newContextValues, Q query);
}
