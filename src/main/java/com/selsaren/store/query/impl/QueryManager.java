package com.selsaren.store.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.impl.StoreMetadata;
import com.selsaren.store.impl.StoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.IDictionaryCursor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.ICompletionSync;
import com.selsaren.util.InterruptedTaskException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Compiles and runs the queries on one datastore version.
 *
 */
public class QueryManager implements IQueryManager {

	protected final DatastoreVersion version;

	public QueryManager(DatastoreVersion version) {
		this.version = version;
	}

	/**
	 * Fails early, naming the store, when the schema has no such store.
	 */
	protected StoreMetadata store(String storeName) {
		StoreMetadata s = version.getSchemaMetadata().getStoreMetadata(storeName);
		if (s == null) {
			throw new IllegalArgumentException("Unknown store " + storeName);
		}
		return s;
	}

	@Override
	public ICompiledQuery compile(IRecordQuery query) {
		return new CompiledQuery(store(query.getStoreName()), query);
	}

	/**
	 * Runs a query on all the partitions of its store.
	 *
	 * @param deadline the time (System.nanoTime) after which the query fails
	 * @return the results, at most the query's maximum
	 */
	public IDictionaryCursor runAll(IRecordQuery query, long deadline) {
		CompiledQuery cq = (CompiledQuery) compile(query);
		StoreVersion sv = version.getStoreVersion(query.getStoreName());
		// One list for all partitions, so the results limit bounds the total, not each partition.
		List<IRecordReader> result = new ArrayList<>();
		for (int p = 0; p <= sv.getMaxPartitionId(); p++) {
			// Compared by difference because System.nanoTime values may wrap. The deadline is
			// checked before each partition, so a partition already running is never cut.
			if (System.nanoTime() - deadline > 0) {
				throw new InterruptedTaskException("The query timed out: " + query, new TimeoutException());
			}
			cq.collect(version, sv.getPartitionRecords(p), result, query.getResultsLimit());
		}
		return new ListCursor(cq.getRecordFormat(), result);
	}

	@Override
	public IHasStore forStore(final String storeName) {
		// Called only to fail fast on an unknown store.
		store(storeName);
		return new IHasStore() {

			@Override
			public IHasCondition withCondition(ICondition condition) {
				return new Builder(storeName, condition);
			}

			@Override
			public IHasCondition withoutCondition() {
				return new Builder(storeName, null);
			}
		};
	}

	@Override
	public IHasQuery forQuery(final IRecordQuery query) {
		// The query runs on the calling thread when the returned task is invoked, so the sync
		// handed back has nothing left to wait for.
		return acceptor -> () -> {
			((CompiledQuery) compile(query)).submit(null, version.getStore(query.getStoreName()), acceptor);
			return new DoneSync();
		};
	}

	/** The completion of work already done */
	protected static class DoneSync implements ICompletionSync {

		@Override
		public void awaitCompletion() {
			// The work is done
		}

		@Override
		public void awaitCompletion(long timeout, TimeUnit unit) {
			// The work is done
		}
	}

	/** Builds a query step by step */
	protected class Builder implements IHasCondition, IHasRunnableQuery {

		protected final String storeName;
		protected final ICondition condition;
		/**
		 * Negative: no results limit.
		 */
		protected int limit = -1;
		protected List<String> fields;
		/**
		 * Zero or negative: no timeout.
		 */
		protected long timeoutNanos = -1;

		protected Builder(String storeName, ICondition condition) {
			this.storeName = storeName;
			this.condition = condition;
		}

		@Override
		public IHasCondition withResultsLimit(int limit) {
			this.limit = limit;
			return this;
		}

		@Override
		public IHasRunnableQuery selecting(List<String> fields) {
			// Copied, so later changes to the caller's list do not reach the query.
			this.fields = new ArrayList<>(fields);
			return this;
		}

		@Override
		public IHasRunnableQuery withTimeout(long timeout, TimeUnit unit) {
			this.timeoutNanos = unit.toNanos(timeout);
			return this;
		}

		@Override
		public IDictionaryCursor run() {
			RecordQuery query = new RecordQuery(storeName, condition, fields, new RecordQuery.AutoDetectOuterReference(), limit);
			// Without a timeout, the deadline is far enough never to be reached
			long deadline = System.nanoTime() + (timeoutNanos > 0 ? timeoutNanos : Long.MAX_VALUE / 2);
			return runAll(query, deadline);
		}
	}

}
