package com.selsaren.store.impl;

import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Arrays;

/**
 * Follows field paths (reference/.../field) through the schema.
 *
 */
public class SchemaHelper {

	private SchemaHelper() {}

	/** @return the field of a path: its last step */
	public static String getField(String[] path) {
		// An empty path throws ArrayIndexOutOfBoundsException.
		return path[path.length - 1];
	}

	/**
	 * @param base the store the path starts from
	 * @param path references then a field
	 * @return the store holding the field, null when a step names no reference
	 */
	public static IStoreMetadata getStoreMetadata(IStoreMetadata base, String[] path) {
		IStoreMetadata current = base;
		// The last step is the field and is not checked here; only the references before it are
		// followed.
		for (int i = 0; i < path.length - 1; i++) {
			// Only StoreMetadata can list its references. Any other IStoreMetadata ends the walk
			// as though the reference were missing.
			IReferenceMetadata r = current instanceof StoreMetadata ? ((StoreMetadata) current).getReference(path[i]) : null;
			if (r == null) {
				return null;
			}
			current = r.getTargetStoreMetadata();
		}
		return current;
	}

	/**
	 * @return the store holding the field of a path starting at a store, null when the store or
	 *         a reference is missing
	 */
	public static IStoreMetadata getStoreMetadata(IDatastoreSchemaMetadata schema, String baseStore, String[] path) {
		IStoreMetadata base = schema.getStoreMetadata(baseStore);
		return base == null ? null : getStoreMetadata(base, path);
	}

	/**
	 * @throws IllegalArgumentException when the schema has no such store
	 */
	public static IStoreMetadata getStoreMetadataOrFail(String storeName, IDatastoreSchemaMetadata schema) {
		IStoreMetadata s = schema.getStoreMetadata(storeName);
		if (s == null) {
			throw new IllegalArgumentException("Unknown store " + storeName + ". The stores are " + schema.getStoreNames());
		}
		return s;
	}

	/** @return why a path cannot be followed from a store */
	public static String explainPathError(IDatastoreSchemaMetadata schema, String baseStore, String[] path) {
		IStoreMetadata current = schema.getStoreMetadata(baseStore);
		if (current == null) {
			return "there is no store " + baseStore;
		}
		for (int i = 0; i < path.length - 1; i++) {
			IReferenceMetadata r = current instanceof StoreMetadata ? ((StoreMetadata) current).getReference(path[i]) : null;
			if (r == null) {
				return "store " + current.getName() + " has no reference " + path[i] + " (path " + Arrays.toString(path) + ")";
			}
			current = r.getTargetStoreMetadata();
		}
		// Unlike the getStoreMetadata methods, this one also checks that the last step is a field
		// of the store reached.
		if (current.getStoreFormat().getRecordFormat().getFieldIndex(getField(path)) < 0) {
			return "store " + current.getName() + " has no field " + getField(path);
		}
		// A message is returned even for a valid path, so callers always get text.
		return "the path " + Arrays.toString(path) + " is valid";
	}

}
