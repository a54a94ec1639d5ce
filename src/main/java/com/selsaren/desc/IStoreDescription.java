package com.selsaren.desc;

import com.selsaren.store.part.IPartitioningDescription;

import java.util.List;

/**
 * Description of a store: fields, key fields, partitioning and storage type.
 *
 */
public interface IStoreDescription {

	/** The ways records can be stored */
	enum StorageType {
		/** Records stored line by line */
		LINE,
		/** Records stored column by column */
		COLUMN
	}

	/** @return the name of the store */
	String getName();

	/** @return the names of the key fields (may be empty: every record is then distinct) */
	List<String> getKeyFields();

	/** @return the fields */
	List<IFieldDescription> getFields();

	/** @return the storage type, see {@link StorageType} */
	String getStorageType();

	/** @return the partitioning of the store, null for a single partition */
	IPartitioningDescription getPartitioning();

}
