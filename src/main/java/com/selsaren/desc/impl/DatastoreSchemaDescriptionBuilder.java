package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds a {@link IDatastoreSchemaDescription} store by store and reference by reference.
 *
 */
public class DatastoreSchemaDescriptionBuilder {

	protected final List<IStoreDescription> stores = new ArrayList<>();
	protected final List<IReferenceDescription> references = new ArrayList<>();

	/**
	 * Adds a store.
	 *
	 * @return this builder
	 */
	public DatastoreSchemaDescriptionBuilder withStore(IStoreDescription store) {
		// Store names must be unique. Each added store is checked against every store already
		// added, so adding n stores costs about n*n/2 name comparisons.
		for (IStoreDescription s : stores) {
			if (s.getName().equals(store.getName())) {
				throw new IllegalArgumentException("Store " + store.getName() + " is described twice");
			}
		}
		stores.add(store);
		return this;
	}

	/**
	 * Adds a reference.
	 *
	 * @return this builder
	 */
	public DatastoreSchemaDescriptionBuilder withReference(IReferenceDescription reference) {
		// Unlike stores, references are added without any check on their names.
		references.add(reference);
		return this;
	}

	/**
	 * Adds a reference from the given owner fields to the given target fields.
	 *
	 * @param fieldMappings owner field, target field, owner field, target field ...
	 * @return this builder
	 */
	public DatastoreSchemaDescriptionBuilder withReference(String name, String ownerStore, String targetStore, String... fieldMappings) {
		List<String> owner = new ArrayList<>(), target = new ArrayList<>();
		// The names are read in pairs. A trailing name with no partner is ignored: "a", "b", "c"
		// gives owner [a] and target [b]. Fewer than two names leaves both lists empty, which
		// ReferenceDescription rejects.
		for (int i = 0; i + 1 < fieldMappings.length; i += 2) {
			owner.add(fieldMappings[i]);
			target.add(fieldMappings[i + 1]);
		}
		return withReference(new ReferenceDescription(name, ownerStore, targetStore, owner, target));
	}

	/** @return the schema description */
	public IDatastoreSchemaDescription build() {
		return new SchemaDescription(stores, references);
	}

	/** A schema description */
	public static class SchemaDescription implements IDatastoreSchemaDescription {

		protected final List<IStoreDescription> stores;
		protected final List<IReferenceDescription> references;

		public SchemaDescription(Collection<? extends IStoreDescription> stores, Collection<? extends IReferenceDescription> references) {
			// The lists are copied, so later calls on the builder leave a schema already built
			// unchanged. The getters return read-only views.
			this.stores = Collections.unmodifiableList(new ArrayList<>(stores));
			this.references = Collections.unmodifiableList(new ArrayList<>(references));
		}

		@Override
		public Collection<IStoreDescription> getStoreDescriptions() {
			return stores;
		}

		@Override
		public Collection<IReferenceDescription> getReferenceDescriptions() {
			return references;
		}

		@Override
		public String toString() {
			return "Schema " + stores + " references " + Arrays.toString(references.toArray());
		}
	}

}
