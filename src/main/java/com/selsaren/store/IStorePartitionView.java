package com.selsaren.store;

import com.selsaren.store.ref.IReferenceView;

/**
 * A view of the records of one partition of a store.
 *
 */
public interface IStorePartitionView {

	/** @return the id of the partition */
	int getPartitionId();

	/** @return the store the partition belongs to */
	IStoreVersion getStore();

	/** @return the number of references going out of the store */
	int getReferenceCount();

	/** @return an outgoing reference, seen from this partition */
	IReferenceView getConcreteReference(int referenceIndex);

}
