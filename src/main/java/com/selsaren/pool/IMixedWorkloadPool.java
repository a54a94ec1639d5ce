package com.selsaren.pool;

import java.util.concurrent.ForkJoinPool;

/**
 * A pair of fork-join pools working on the same part of the data: one runs queries, the other
 * one runs transactions, so that neither workload starves the other.
 */
public interface IMixedWorkloadPool {

	/**
	 * @return the id of this pool, its position among the pools of the program
	 */
	int getPoolId();

	/**
	 * @return the pool running the queries
	 */
	ForkJoinPool getQueryPool();

	/**
	 * @return the pool running the transactions
	 */
	ForkJoinPool getTransactionPool();

}
