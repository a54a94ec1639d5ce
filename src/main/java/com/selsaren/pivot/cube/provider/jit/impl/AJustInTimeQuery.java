package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IPartitionedGenericResultAcceptor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.impl.CompiledQuery;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.concurrent.CountedCompleter;

/**
 * Abstraction over ActivePivot and Store conditions in Just-In-Time contributor.
 */
public abstract class AJustInTimeQuery {

	/**
	 * Run the query in a synchronous way and return the resulting aggregates
	 * @param partitionId the partition to query
	 * @return the aggregates
	 */
	public abstract IInternalAggregatesRetrievalResult run(int partitionId);

	/**
	 * Run the query in an asynchronous way and aggregate the results using
	 * {@link IPartitionedGenericResultAcceptor}
	 * @param completer the parent completer
	 * @param resultAcceptor the acceptor receiving the aggregates
	 */
	public abstract void submit(CountedCompleter<?> completer, IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor);


	/**
	 * Class representing an ActivePivot condition to be evaluated as a Store Query.
	 *
	 */
	public static class ActivePivotConditionQuery extends AJustInTimeQuery {

		protected final IDatastoreVersion dv;
		protected final JustInTimeAggregator aggregator;
		protected final IRecordQuery query;

		/**
		 * Constructor to run a query as an ActivePivot condition
		 * @param dv the datastore version to query
		 * @param query the query to run
		 * @param aggregator the aggregator of the query results
		 */
		public ActivePivotConditionQuery(IDatastoreVersion dv, IRecordQuery query, JustInTimeAggregator aggregator) {
			this.query = query;
			this.dv = dv;
			this.aggregator = aggregator;
		}

		@Override
		public IInternalAggregatesRetrievalResult run(int partitionId) {
			// The query is compiled again on every call. The store named by the query must be an
			// IStoreVersion, or the cast fails.
			final ICompiledQuery cq = dv.getQueryManager().compile(query);
			final IStorePartitionView partition = ((IStoreVersion) dv.getSchema().getStore(query.getStoreName())).getPartition(partitionId);
			final ICursor result = cq.run(partition);
			// The whole cursor of this one partition is aggregated synchronously in the calling
			// thread.
			return aggregator.aggregateCursor(result);
		}

		@Override
		public void submit(CountedCompleter<?> completer, IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor) {
			// The aggregator adapts the generic acceptor so that per-partition query results are
			// aggregated before they reach resultAcceptor.
			final IPartitionedResultAcceptor acceptor = aggregator.getQueryAcceptor(resultAcceptor);
			final ICompiledQuery cq = dv.getQueryManager().compile(query);
			// Only CompiledQuery offers submission under a parent completer. Any other compiled
			// query type fails here instead of silently running synchronously.
			if (cq instanceof CompiledQuery) {
				((CompiledQuery) cq).submit(completer, dv.getSchema().getStore(query.getStoreName()), acceptor);
			} else {
				throw new QuartetRuntimeException("Unexpected query type: " + cq.getClass());
			}
		}
	}
	/**
	 * Noop query, producing no aggregates.
	 *
	 */
	public static class NoopConditionQuery extends AJustInTimeQuery {

		/**
		 * Constructor for Noop query.
		 */
		public NoopConditionQuery() {
		}

		@Override
		public IInternalAggregatesRetrievalResult run(int partitionId) {
			// This returns null, not an empty result, so callers of run must handle null.
			return null;
		}

		@Override
		public void submit(CountedCompleter<?> completer, IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor) {
			// Completes at once with no aggregates, so whoever waits on the acceptor is not left
			// pending. If complete throws, the error goes to completeExceptionally instead of
			// propagating. The completer is not used.
			try {
				acceptor.complete();
			} catch (Throwable ex) {
				acceptor.completeExceptionally(ex);
			}
		}
	}
}
