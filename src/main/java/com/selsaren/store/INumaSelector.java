package com.selsaren.store;

/**
 * Chooses the NUMA node that holds each partition of a store.
 *
 */
public interface INumaSelector {

	/**
	 * @param partitionId a partition
	 * @return the NUMA node of the partition
	 */
	int getNumaNode(int partitionId);

}
