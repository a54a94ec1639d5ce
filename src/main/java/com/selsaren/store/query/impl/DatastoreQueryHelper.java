package com.selsaren.store.query.impl;

import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ReferenceMetadata;
import com.selsaren.store.impl.StoreGraph;
import com.selsaren.store.impl.StoreMetadata;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helps writing queries.
 *
 */
public class DatastoreQueryHelper {

	private DatastoreQueryHelper() {}

	/**
	 * @param storeGraph the stores and references of a schema
	 * @param storeName a store
	 * @return the type names of the fields of the store, and of the fields reached through its
	 *         references (reference/field), by expression
	 */
	public static Map<String, String> getAllFieldsAndTypes(IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> storeGraph,
			String storeName) {
		// Insertion order: a store's own fields come before those reached through its references.
		Map<String, String> result = new LinkedHashMap<>();
		IStoreMetadata store = ((StoreGraph) storeGraph).getVertex(storeName);
		if (store != null) {
			addFields(store, "", result, new HashSet<String>());
		}
		return result;
	}

	protected static void addFields(IStoreMetadata store, String prefix, Map<String, String> result, Set<String> visited) {
		// A store already on the current path ends a reference cycle.
		if (!visited.add(store.getName())) {
			return;
		}
		IRecordFormat format = store.getStoreFormat().getRecordFormat();
		for (int i = 0; i < format.getFieldCount(); i++) {
			result.put(prefix + format.getFieldName(i), Types.getTypeString(format.getType(i)));
		}
		if (store instanceof StoreMetadata) {
			for (ReferenceMetadata r : ((StoreMetadata) store).getReferences()) {
				// Example: a reference ccy to a store with a field rate gives the expression
				// ccy/rate.
				addFields(r.getTargetStoreMetadata(), prefix + r.getName() + "/", result, visited);
			}
		}
		// Leaving the path lets a store reached through two different references be listed under
		// both prefixes.
		visited.remove(store.getName());
	}

}
