package com.selsaren.store;

import com.selsaren.store.part.IPartitioning;

import java.util.Map;

/**
 * Metadata of a store: name, id, format, partitioning.
 *
 */
public interface IStoreMetadata {

	/** @return the name of the store */
	String getName();

	/** @return the id of the store in its schema */
	int getStoreId();

	/** @return the format of the store */
	IStoreFormat getStoreFormat();

	/** @return the partitioning of the store */
	IPartitioning getPartitioning();

	/** @return the keys of the parser plugins of the fields that declare one, by field name */
	Map<String, String> getParserPlugins();

	/** @return the NUMA selector of the partitions */
	INumaSelector getNumaSelector();

}
