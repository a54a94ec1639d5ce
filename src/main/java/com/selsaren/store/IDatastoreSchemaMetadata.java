package com.selsaren.store;

import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Collection;

/**
 * Metadata of a datastore schema: its stores and the references between them.
 *
 */
public interface IDatastoreSchemaMetadata {

	/** @return the names of the stores */
	Collection<String> getStoreNames();

	/** @return the metadata of a store, null if there is no such store */
	IStoreMetadata getStoreMetadata(String storeName);

	/** @return the metadata of a store by id */
	IStoreMetadata getStoreMetadata(int storeId);

	/** @return the id of a store, -1 if there is no such store */
	int getStoreId(String storeName);

	/** @return the graph of the stores (vertices, by name) and the references (edges) */
	IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> getStoreGraph();

}
