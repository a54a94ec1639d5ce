package com.selsaren.store.impl;

import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stores and references of a datastore.
 *
 */
public class DatastoreSchemaMetadata implements IDatastoreSchemaMetadata {

	protected final List<StoreMetadata> stores;
	protected final Map<String, StoreMetadata> storesByName = new LinkedHashMap<>();
	protected final StoreGraph graph;

	public DatastoreSchemaMetadata(List<StoreMetadata> stores, List<ReferenceMetadata> references) {
		// getStoreMetadata(int) reads by list position, so store ids are expected to match
		// positions in this list.
		this.stores = new ArrayList<>(stores);
		for (StoreMetadata s : stores) {
			// If two stores share a name, the later one wins here, while both stay in the list.
			storesByName.put(s.getName(), s);
		}
		for (ReferenceMetadata r : references) {
			// Each reference is appended to its owner store, so building a second schema from the
			// same metadata appends it again.
			r.owner.references.add(r);
		}
		this.graph = new StoreGraph(stores, references);
	}

	@Override
	public Collection<String> getStoreNames() {
		return Collections.unmodifiableSet(storesByName.keySet());
	}

	@Override
	public StoreMetadata getStoreMetadata(String storeName) {
		return storesByName.get(storeName);
	}

	@Override
	public StoreMetadata getStoreMetadata(int storeId) {
		return stores.get(storeId);
	}

	@Override
	public int getStoreId(String storeName) {
		StoreMetadata s = storesByName.get(storeName);
		// Returns -1 for an unknown store name.
		return s == null ? -1 : s.getStoreId();
	}

	@Override
	public IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> getStoreGraph() {
		return graph;
	}

	/** @return the stores, by id */
	public List<StoreMetadata> getStores() {
		return Collections.unmodifiableList(stores);
	}

}
