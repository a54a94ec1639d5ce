package com.syvirel.biz.pivot.cube.provider;

/** 
 * <p>
 * Interface for an object dependent on a given partition of a {@link IDistributedActivePivot distributed} {@link IActivePivot pivot}.
 * </p>
 * <p>
 * A partition aware instance is guaranteed to receive a {@link #setPartitionId(int)} call during the initialization
 * of the pivot, and so before any call to its main interface method.
 * </p>
 */
public interface IPartitionAware {

	/**
	 * Method called once by the pivot to make the implementation aware of the partition it is associated with.
	 * 
	 * @param partitionId the current node partition id within the cluster 
	 * 
	 * @see IDensePartitioner#getPartitionId() 
	 */
	void setPartitionId(int partitionId);
	
	
}
