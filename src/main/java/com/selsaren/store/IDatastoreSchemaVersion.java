package com.selsaren.store;

/**
 * The stores of a datastore as they are at one version.
 *
 */
public interface IDatastoreSchemaVersion {

	/** @return the metadata of the schema */
	IDatastoreSchemaMetadata getMetadata();

	/** @return the store with that name at this version, null if none */
	IStoreVersion getStore(String storeName);

	/** @return the store with that id at this version */
	IStoreVersion getStore(int storeId);

}
