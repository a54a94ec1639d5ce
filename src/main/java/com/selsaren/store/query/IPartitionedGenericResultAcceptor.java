package com.selsaren.store.query;

/**
 * Receives results partition by partition.
 *
 * @param <T> the type of the results
 */
public interface IPartitionedGenericResultAcceptor<T> {

	/** The result of one partition */
	void onResult(int partitionId, T result);

	/** Called once every partition has given its result */
	void complete() throws Exception;

	/** Called instead of {@link #complete()} on failure */
	void completeExceptionally(Throwable ex);

}
