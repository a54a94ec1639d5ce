package com.selsaren.store.query;

/**
 * Receives the results of a query partition by partition.
 *
 */
public interface IPartitionedResultAcceptor {

	/** The result of one partition */
	void onResult(int partitionId, ICursor partitionResult);

	/** Called once every partition has given its result */
	void complete() throws Exception;

	/** Called instead of {@link #complete()} when the query fails */
	void completeExceptionally(Throwable ex);

}
