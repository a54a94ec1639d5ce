package com.syvirel.biz.pivot.query.impl;

import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.fwk.QuartetType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Default {@link IQueryCache} implementation. It is a {@link ConcurrentHashMap} plus the ActivePivot epoch
 * and the {@link IDatastoreVersion Datastore version} associated to that cache.
 * 
 */
@QuartetType(intf = IQueryCache.class, description = "Default query cache implementation")
public class QueryCache extends ConcurrentHashMap<Object, Object> implements IQueryCache {
	private static final long serialVersionUID = -5346673453576989518L;

	/**
	 * This counter is shared by every instance in the JVM and is never reset.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong(0);

	/** Epoch Id */
	protected final long activePivotEpoch;

	/** Datastore version attached to the query */
	protected final IDatastoreVersion datastoreVersion;

	public QueryCache() {
		// This uses epoch 0 and a null datastore version, so getDatastoreVersion returns null for
		// such a cache.
		this(0, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param txEpochId Transaction epoch id.
	 * @param activePivotVersion Datastore version.
	 */
	public QueryCache(long txEpochId, final IDatastoreVersion activePivotVersion) {
		this(txEpochId, activePivotVersion, -1L);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param txEpochId Transaction epoch id.
	 * @param activePivotVersion Datastore version.
	 * @param topLevelQueryId The id of the top level query
	 */
	public QueryCache(long txEpochId, final IDatastoreVersion activePivotVersion, long topLevelQueryId) {
		super();
		this.activePivotEpoch = txEpochId;
		this.datastoreVersion = activePivotVersion;
		// Each new cache takes the next number, so the first gets 0 and the second gets 1.
		this.put("querySequenceNumber", SEQUENCE.getAndIncrement());
		// The value is -1 when no top-level query id was given.
		this.put("qfs.topLevelQuery", topLevelQueryId);
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueryCache.class;
	}

	@Override
	public QueryCache clone() {
		// Cloning returns the same instance, so every copy of a context shares one cache and sees
		// entries written through any copy.
		return this;
	}

	@Override
	public long getActivePivotEpoch() {
		return this.activePivotEpoch;
	}

	@Override
	public IDatastoreVersion getDatastoreVersion() {
		return this.datastoreVersion;
	}

	public static IDatastoreVersion retrieveDatastoreVersion(IActivePivotSession session) {
		final IActivePivotContext context = session.getActivePivot().getContext();
		return retrieveDatastoreVersion(context);
	}

	public static IDatastoreVersion retrieveDatastoreVersion(IActivePivotContext context) {
		final IQueryCache queryCache = context.get(IQueryCache.class);
		if(queryCache == null) {
			// A context without a cache fails here with a message instead of returning null.
			throw new NullPointerException("The query cache is null. You might not be within the scope of a query.");
		}
		return queryCache.getDatastoreVersion();
	}

}
