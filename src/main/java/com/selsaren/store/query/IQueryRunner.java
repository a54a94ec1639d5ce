package com.selsaren.store.query;

import com.selsaren.condition.ICondition;
import com.selsaren.util.ICompletionSync;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builds and runs queries step by step.
 *
 */
public interface IQueryRunner {

	/** @return the first step of a query of a store */
	IHasStore forStore(String storeName);

	/** @return the first step of running a query */
	IHasQuery forQuery(IRecordQuery query);

	/** A query whose store is known */
	interface IHasStore {

		/**
		 * Only records matching the condition are returned.
		 */
		IHasCondition withCondition(ICondition condition);

		/**
		 * Every record of the store is returned.
		 */
		IHasCondition withoutCondition();

	}

	/** A query whose condition is known */
	interface IHasCondition {

		/** @param limit the maximum number of records, negative for no maximum */
		IHasCondition withResultsLimit(int limit);

		/** @param fields the expressions of the fields returned */
		IHasRunnableQuery selecting(List<String> fields);

	}

	/** A query ready to run */
	interface IHasRunnableQuery {

		/**
		 * The timeout is counted in the given unit.
		 */
		IHasRunnableQuery withTimeout(long timeout, TimeUnit unit);

		/** @return the records of the query, from all the partitions of the store */
		IDictionaryCursor run();

	}

	/** A query to run with an acceptor */
	interface IHasQuery {

		/**
		 * The acceptor gets one result per partition, then complete() or completeExceptionally().
		 */
		IHasAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);

	}

	/** A query with its acceptor */
	interface IHasAcceptor {

		/**
		 * Runs the query, giving each partition's result to the acceptor.
		 *
		 * @return the completion to wait on
		 */
		ICompletionSync run();

	}

}
