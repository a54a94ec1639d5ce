package com.syvirel.biz.pivot.query;

import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.context.ITransientContextValue;

import java.util.concurrent.ConcurrentMap;

/**
 * Map to store temporary data during the execution of one or several queries.
 * This handle also cache epochs...
 * 
 * 
 */
public interface IQueryCache extends ConcurrentMap<Object, Object>, ITransientContextValue{

	/** Key many layers/contexts below when the id of the query at the top of the context is needed. */
	public static final String QUERY_SEQUENCE_NUMBER = "querySequenceNumber";

	/** Key used to identify in the IQueryCache the id of the root query. */
	public static final String TOP_LEVEL_QUERY_ID = "qfs.topLevelQuery";

	/**
	 * Return a timestamp being the epoch of the most recent ActivePivot version
	 * used by the top-level execution context.
	 *
	 * @return Epoch number of the most recent ActivePivot version
	 */
	public long getActivePivotEpoch();

	/**
	 * Return a QFS datastore version which is the most recent version read by
	 * ActivePivot. Returns null if no datastore is attached to ActivePivot at the
	 * root of this execution context.
	 *
	 * @return datastore version or null.
	 */
	public IDatastoreVersion getDatastoreVersion();
}
