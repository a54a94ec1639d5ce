package com.selsaren.store;

/**
 * A store as it is at one version.
 *
 */
public interface IStoreVersion {

	/** @return the metadata of the store */
	IStoreMetadata getMetadata();

	/** @return the largest partition id of the store */
	int getMaxPartitionId();

	/** @return a partition of the store at this version */
	IStorePartitionVersion getPartition(int partitionId);

}
