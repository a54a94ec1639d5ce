package com.syvirel.biz.pivot.query;

import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

/**
 * Update sent by a continuous query to its listeners on {@link IMultiVersionActivePivot}.
 * 
 * <p> Compared to a generic {@link IContinuousQueryUpdate}, this class provides additional
 * metadata specific to {@link IActivePivotVersion}.
 *
 * @param <ResultType> the type of the result for the query.
 */
public interface IVersionedContinuousQueryUpdate<ResultType> extends IContinuousQueryUpdate<ResultType> {

	/**
	 * Get the latest version of this {@link IActivePivot} that provoked this update.
	 * @return the version of the {@link IActivePivot} that provoked this update.
	 */
	public IActivePivotVersion getVersion();

	/**
	 * Tells which version of the {@link IDatastore} has been used to
	 * compute a query result. Useful test in unit tests to compare the result
	 * of a query to the effect of one specific {@link IDatastoreTransaction}.
	 *
	 * May be null if a query has not been executed on an {@link IStem stem}.
	 *
	 * <p>
	 * Note that several values of an update are relative to a version, not only
	 * the result:
	 * {@link ISinkUpdate#update(com.selsaren.store.IDatastoreVersion)}
	 *
	 * @return the latest datastore version that provoked this update.
	 */
	public IDatastoreVersion getDatastoreVersion();
}
