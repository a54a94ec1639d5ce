/*
 * Holds the per-query state used with the aggregates cache: an id unique within the class loader,
 * the cache version the query runs against, and a long stamp for each stream, set with setStamp
 * and read back with getStamp.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IStream;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.atomic.AtomicInteger;

/* package */class QueryContext implements IAggregatesCache.IQueryContext, Externalizable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every instance: each new context takes the next value, so the first context gets
	 * id 1 and later ones count up by one.
	 */
	protected static final AtomicInteger queryIdGenerator = new AtomicInteger(1);

	protected final int queryId = queryIdGenerator.getAndIncrement();

	/**
	 * Stays -1 until setCacheVersion is called.
	 */
	protected long cacheVersion = -1L;

	protected final TObjectLongMap<IStream<?>> streamStamps = new TObjectLongHashMap<>();

	public QueryContext() {
	}

	public int getQueryId() {
		return queryId;
	}

	@Override
	public void setCacheVersion(long cacheVersion) {
		this.cacheVersion = cacheVersion;
	}

	@Override
	public long getCacheVersion() {
		return cacheVersion;
	}

	@Override
	public void setStamp(IStream<?> stream, long stamp) {
		streamStamps.put(stream, stamp);
	}

	@Override
	public long getStamp(IStream<?> stream) {
		// For a stream that was never stamped, the Trove map returns its no-entry value, 0 by
		// default, rather than failing.
		return streamStamps.get(stream);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	}
}
