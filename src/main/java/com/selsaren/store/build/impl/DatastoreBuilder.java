package com.selsaren.store.build.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDatastore;
import com.selsaren.store.Types;
import com.selsaren.store.build.IDatastoreBuilder;
import com.selsaren.store.impl.Datastore;
import com.selsaren.store.impl.DatastoreSchemaMetadata;
import com.selsaren.store.impl.ReferenceMetadata;
import com.selsaren.store.impl.StoreFormat;
import com.selsaren.store.impl.StoreMetadata;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an in-memory {@link Datastore} from a schema description. Without an epoch policy, the
 * datastore keeps every version; with a {@link KeepLastEpochPolicy}, the versions it selects are
 * discarded at each commit.
 *
 */
public class DatastoreBuilder implements IDatastoreBuilder, IDatastoreBuilder.IBuildableDatastore {

	/**
	 * Stays null until set. The datastore is then built with no policy and keeps every version.
	 */
	protected KeepLastEpochPolicy epochPolicy;
	protected IDatastoreSchemaDescription description;
	protected List<IDatastoreSchemaDescriptionPostProcessor> postProcessors = new ArrayList<>();

	@Override
	public DatastoreBuilder setEpochManagementPolicy(KeepLastEpochPolicy policy) {
		this.epochPolicy = policy;
		return this;
	}

	@Override
	public DatastoreBuilder setSchemaDescription(IDatastoreSchemaDescription description) {
		this.description = description;
		return this;
	}

	@Override
	public DatastoreBuilder addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... postProcessors) {
		this.postProcessors.addAll(Arrays.asList(postProcessors));
		return this;
	}

	@Override
	public DatastoreBuilder clone() {
		try {
			DatastoreBuilder copy = (DatastoreBuilder) super.clone();
			// super.clone copies fields shallowly. The list is copied so that post-processors
			// added to the copy leave this builder unchanged; the description and the policy stay
			// shared.
			copy.postProcessors = new ArrayList<>(postProcessors);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IDatastore build() {
		if (description == null) {
			throw new ConfigurationException("The datastore has no schema description", "Call setSchemaDescription first.");
		}
		IDatastoreSchemaDescription desc = description;
		// Each post-processor receives the output of the previous one, in the order added. The
		// stored description is never replaced, so build can be called again.
		for (IDatastoreSchemaDescriptionPostProcessor p : postProcessors) {
			desc = p.process(desc);
		}
		return new Datastore(createSchema(desc), epochPolicy);
	}

	/**
	 * @param desc a schema description
	 * @return the schema it describes
	 * @throws ConfigurationException when the description is not consistent
	 */
	public static DatastoreSchemaMetadata createSchema(IDatastoreSchemaDescription desc) {
		// Store ids follow the order of the descriptions: the first store gets 0, the second 1.
		// Duplicate names are rejected before a second id is given.
		List<StoreMetadata> stores = new ArrayList<>();
		Map<String, StoreMetadata> byName = new HashMap<>();
		for (IStoreDescription s : desc.getStoreDescriptions()) {
			if (byName.containsKey(s.getName())) {
				throw new ConfigurationException("Store " + s.getName() + " is described twice", null);
			}
			StoreMetadata m = createStore(s, stores.size());
			stores.add(m);
			byName.put(s.getName(), m);
		}
		List<ReferenceMetadata> references = new ArrayList<>();
		for (IReferenceDescription r : desc.getReferenceDescriptions()) {
			StoreMetadata owner = byName.get(r.getOwnerStore());
			StoreMetadata target = byName.get(r.getTargetStore());
			if (owner == null || target == null) {
				throw new ConfigurationException("Reference " + r.getName() + " joins unknown stores "
						+ r.getOwnerStore() + " and " + r.getTargetStore(), null);
			}
			// Reference names are checked per owner store.
			if (owner.getReference(r.getName()) != null) {
				throw new ConfigurationException("Store " + owner.getName() + " has two references named " + r.getName(), null);
			}
			int[] ownerFields = fieldIndexes(owner, r.getOwnerFields());
			int[] targetFields = fieldIndexes(target, r.getTargetFields());
			ReferenceMetadata ref = new ReferenceMetadata(r.getName(), owner, target, ownerFields, targetFields);
			references.add(ref);
		}
		return new DatastoreSchemaMetadata(stores, references);
	}

	/**
	 * Keeps the order of the names, so owner field i is paired with target field i. An empty list
	 * gives an empty array, and any unknown name fails the whole build.
	 */
	protected static int[] fieldIndexes(StoreMetadata store, List<String> fields) {
		int[] indexes = new int[fields.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = store.getStoreFormat().getRecordFormat().getFieldIndex(fields.get(i));
			if (indexes[i] < 0) {
				throw new ConfigurationException("Store " + store.getName() + " has no field " + fields.get(i), null);
			}
		}
		return indexes;
	}

	protected static StoreMetadata createStore(IStoreDescription s, int storeId) {
		List<IFieldDescription> fields = s.getFields();
		if (fields == null || fields.isEmpty()) {
			throw new ConfigurationException("Store " + s.getName() + " has no field", null);
		}
		String[] names = new String[fields.size()];
		int[] types = new int[names.length];
		Object[] defaults = new Object[names.length];
		@SuppressWarnings("unchecked")
		IWritableDictionary<Object>[] dictionaries = new IWritableDictionary[names.length];
		Map<String, String> parsers = new LinkedHashMap<>();
		for (int i = 0; i < names.length; i++) {
			IFieldDescription f = fields.get(i);
			names[i] = f.getName();
			// A dictionarized "int" field gets 48 | 1 = 49 and is physically held as an int
			// position.
			types[i] = Types.parseType(f.getDataType()) | (f.isDictionarized() ? Types.DICTIONARY_FLAG : 0);
			// Each dictionarized field gets its own dictionary.
			dictionaries[i] = f.isDictionarized() ? new Dictionary<Object>() : null;
			// Defaults are converted to the field type before the format is built, so "0" for a
			// long field becomes 0L. Text that does not parse throws NumberFormatException here,
			// not ConfigurationException.
			defaults[i] = f.getDefaultValue() == null ? null : Types.convert(types[i], f.getDefaultValue());
			if (f.getParserKey() != null) {
				parsers.put(f.getName(), f.getParserKey());
			}
		}
		RecordFormat format = new RecordFormat(names, types, defaults, dictionaries);
		// Duplicate field names are detected after the format is built, by comparing the list size
		// with the size of the set of names.
		if (format.getFieldNames().size() != new java.util.HashSet<>(format.getFieldNames()).size()) {
			throw new ConfigurationException("Store " + s.getName() + " has two fields with the same name", null);
		}
		// An empty key list gives a store with no key fields. Each listed name must be a field of
		// the store.
		int[] keys = new int[s.getKeyFields().size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = format.getFieldIndex(s.getKeyFields().get(i));
			if (keys[i] < 0) {
				throw new ConfigurationException("The key field " + s.getKeyFields().get(i) + " is not a field of store " + s.getName(), null);
			}
		}
		IPartitioning partitioning;
		try {
			// A store with no partitioning described gets the constant one. An
			// IllegalArgumentException from createPartitioning is reported as a
			// ConfigurationException naming the store.
			partitioning = s.getPartitioning() == null ? ConstantPartitioning.INSTANCE : s.getPartitioning().createPartitioning(format);
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Invalid partitioning of store " + s.getName() + ": " + e.getMessage(), null);
		}
		return new StoreMetadata(s.getName(), storeId, new StoreFormat(format, keys), partitioning, parsers);
	}

}
