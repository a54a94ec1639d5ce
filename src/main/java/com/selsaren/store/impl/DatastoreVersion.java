package com.selsaren.store.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.impl.QueryManager;
import com.selsaren.store.record.impl.Record;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of all the stores at one epoch of one branch.
 *
 */
public class DatastoreVersion implements IDatastoreVersion, IDatastoreSchemaVersion {

	protected final DatastoreSchemaMetadata metadata;
	protected final IEpoch epoch;
	protected final String branch;
	/**
	 * LinkedHashMap keeps the stores in schema order, and getData returns them in that order.
	 */
	protected final Map<String, StoreVersion> stores = new LinkedHashMap<>();
	protected final StoreVersion[] storesById;

	/**
	 * @param metadata the schema
	 * @param epoch the epoch of the version
	 * @param branch the branch of the version
	 * @param data the records of each store, by key; never changed afterwards
	 */
	public DatastoreVersion(DatastoreSchemaMetadata metadata, IEpoch epoch, String branch, Map<String, Map<Object, Record>> data) {
		this.metadata = metadata;
		this.epoch = epoch;
		this.branch = branch;
		// Indexed by store id, so the ids of the schema's stores must run from 0 to the store
		// count minus one. A larger id throws ArrayIndexOutOfBoundsException, and a repeated id
		// leaves a slot null.
		this.storesById = new StoreVersion[metadata.getStores().size()];
		for (StoreMetadata s : metadata.getStores()) {
			// A store missing from data gets null from data.get, so its StoreVersion holds null
			// records.
			StoreVersion sv = new StoreVersion(s, this, data.get(s.getName()));
			stores.put(s.getName(), sv);
			storesById[s.getStoreId()] = sv;
		}
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public long getEpochId() {
		return epoch.getId();
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public IDatastoreSchemaVersion getSchema() {
		return this;
	}

	@Override
	public IQueryManager getQueryManager() {
		// A new query manager is built on every call.
		return new QueryManager(this);
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return metadata;
	}

	/** @return the schema */
	public DatastoreSchemaMetadata getSchemaMetadata() {
		return metadata;
	}

	@Override
	public IStoreVersion getStore(String storeName) {
		return stores.get(storeName);
	}

	@Override
	public IStoreVersion getStore(int storeId) {
		return storesById[storeId];
	}

	/** @return the store of that name, null if none */
	public StoreVersion getStoreVersion(String storeName) {
		return stores.get(storeName);
	}

	/** @return the records of each store, by key */
	public Map<String, Map<Object, Record>> getData() {
		Map<String, Map<Object, Record>> data = new LinkedHashMap<>();
		for (Map.Entry<String, StoreVersion> e : stores.entrySet()) {
			// The outer map is new, but each inner map is the store's own record map, not a copy.
			data.put(e.getKey(), e.getValue().records);
		}
		return data;
	}

	@Override
	public String toString() {
		return "Datastore version " + epoch.getId() + " of branch " + branch;
	}

}
