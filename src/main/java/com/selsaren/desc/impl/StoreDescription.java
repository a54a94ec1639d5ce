package com.selsaren.desc.impl;

import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Collections;
import java.util.List;

/**
 * Plain description of a store.
 *
 */
public class StoreDescription implements IStoreDescription {

	protected final String name;
	protected final List<String> keyFields;
	protected final List<IFieldDescription> fields;
	protected final String storageType;
	protected final IPartitioningDescription partitioning;

	/**
	 * @param name the store name
	 * @param keyFields the key field names
	 * @param fields the fields
	 * @param storageType the storage type, see {@link IStoreDescription.StorageType}
	 * @param partitioning the partitioning, null for a single partition
	 */
	public StoreDescription(String name, List<String> keyFields, List<IFieldDescription> fields, String storageType,
			IPartitioningDescription partitioning) {
		this.name = name;
		// A null key list becomes an empty list, so getKeyFields never returns null. The fields
		// are kept as given and are not checked.
		this.keyFields = keyFields == null ? Collections.<String>emptyList() : keyFields;
		this.fields = fields;
		this.storageType = storageType;
		this.partitioning = partitioning;
	}

	/**
	 * A line store with one partition.
	 */
	public StoreDescription(String name, List<String> keyFields, List<IFieldDescription> fields) {
		// The LINE storage type as a string, with a null partitioning, meaning a single partition.
		this(name, keyFields, fields, StorageType.LINE.toString(), null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getKeyFields() {
		return keyFields;
	}

	@Override
	public List<IFieldDescription> getFields() {
		return fields;
	}

	@Override
	public String getStorageType() {
		return storageType;
	}

	@Override
	public IPartitioningDescription getPartitioning() {
		return partitioning;
	}

	@Override
	public String toString() {
		return "Store " + name + " " + fields + " key " + keyFields;
	}

}
