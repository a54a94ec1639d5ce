package com.selsaren.store.ref;

import com.selsaren.store.IStorePartitionView;

/**
 * A reference as seen from one partition of its owner store, at one version.
 *
 */
public interface IReferenceView {

	/** @return the metadata of the reference */
	IReferenceMetadata getMetadata();

	/** @return the partition of the target store that the owner partition refers to first */
	IStorePartitionView getTargetPartition();

}
