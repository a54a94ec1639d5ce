package com.selsaren.store.impl;

import com.selsaren.store.INumaSelector;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.part.IPartitioning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a store.
 *
 */
public class StoreMetadata implements IStoreMetadata {

	protected final String name;
	protected final int storeId;
	protected final StoreFormat storeFormat;
	protected final IPartitioning partitioning;
	protected final Map<String, String> parserPlugins;
	/** The references going out of this store */
	protected final List<ReferenceMetadata> references = new ArrayList<>();

	public StoreMetadata(String name, int storeId, StoreFormat storeFormat, IPartitioning partitioning, Map<String, String> parserPlugins) {
		this.name = name;
		this.storeId = storeId;
		this.storeFormat = storeFormat;
		this.partitioning = partitioning;
		// Wraps without copying. Later changes to the given map show through, but it cannot be
		// changed through this class; a null map throws NullPointerException.
		this.parserPlugins = Collections.unmodifiableMap(parserPlugins);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getStoreId() {
		return storeId;
	}

	@Override
	public IStoreFormat getStoreFormat() {
		return storeFormat;
	}

	@Override
	public IPartitioning getPartitioning() {
		return partitioning;
	}

	@Override
	public Map<String, String> getParserPlugins() {
		return parserPlugins;
	}

	@Override
	public INumaSelector getNumaSelector() {
		// All the partitions live in the memory of the single process: one node
		return partitionId -> 0;
	}

	/** @return the references going out of this store */
	public List<ReferenceMetadata> getReferences() {
		return Collections.unmodifiableList(references);
	}

	/** @return the reference of that name going out of this store, null if none */
	public ReferenceMetadata getReference(String referenceName) {
		// A linear scan; when two references share a name, the first in the list wins.
		for (ReferenceMetadata r : references) {
			if (r.getName().equals(referenceName)) {
				return r;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Store " + name + " " + storeFormat.getRecordFormat();
	}

}
