package com.selsaren.store.ref;

import com.selsaren.store.IStoreMetadata;

/**
 * Metadata of a reference from an owner store to a target store.
 *
 */
public interface IReferenceMetadata {

	/** @return the name of the reference */
	String getName();

	/** @return the owner store */
	IStoreMetadata getOwnerStoreMetadata();

	/** @return the target store */
	IStoreMetadata getTargetStoreMetadata();

	/** @return the fields of the owner store, mapped one by one to the target fields */
	int[] getOwnerFields();

	/** @return the fields of the target store */
	int[] getTargetFields();

}
