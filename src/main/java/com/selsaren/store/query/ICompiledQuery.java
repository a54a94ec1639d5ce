package com.selsaren.store.query;

import com.selsaren.store.IStorePartitionView;

/**
 * A query ready to run on the partitions of its store.
 *
 */
public interface ICompiledQuery {

	/** @return the query */
	IRecordQuery getQuery();

	/**
	 * @param partition a partition of the queried store
	 * @return the records of the partition that the query returns
	 */
	ICursor run(IStorePartitionView partition);

}
