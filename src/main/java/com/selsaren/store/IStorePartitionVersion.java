package com.selsaren.store;

/**
 * One partition of a store as it is at one version.
 *
 */
public interface IStorePartitionVersion extends IStorePartitionView {

}
