package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.DictionarizedRecordProperty;
import com.selsaren.store.record.impl.RecordProperty;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSelectionMapping;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a cube schema knows of the datastore it reads: the datastore, the composite selection of
 * its sources and the fields of its fact selection.
 *
 */
public class DatastoreSelectionSession implements IDatastoreSelectionSession {

	protected final IReadableDatastore datastore;
	protected final ICompositeSelection selection;
	protected final IActivePivotSchemaSelectionMapping selectionMapping;
	/** The continuous selection, once registered */
	protected volatile IContinuousCompositeSelection continuousSelection;

	protected final Map<String, IField> fieldMap = new LinkedHashMap<>();
	protected final Map<String, String> fieldExpressions = new LinkedHashMap<>();
	/** The dictionaries of the dictionarized fields, by name and by expression */
	protected final Map<String, IDictionary<Object>> fieldDictionaries = new LinkedHashMap<>();
	protected final Map<String, String> fieldStores = new LinkedHashMap<>();
	/**
	 * The no-entry value is -1, so looking up a field that is not a partitioning field returns -1.
	 */
	protected final TObjectIntMap<String> partitioningFields = new TObjectIntHashMap<>(16, 0.5f, -1);
	protected final StoreMetadata baseStore;

	/**
	 * @param datastore the datastore
	 * @param selection the selections of the sources
	 * @param selectionMapping the sources of the cubes, its fact source among them
	 */
	public DatastoreSelectionSession(IReadableDatastore datastore, ICompositeSelection selection,
			IActivePivotSchemaSelectionMapping selectionMapping) {
		this.datastore = datastore;
		this.selection = selection;
		this.selectionMapping = selectionMapping;
		ISelection fact = selectionMapping.getFactSource();
		// The cast requires the schema's store metadata to be StoreMetadata instances.
		this.baseStore = (StoreMetadata) datastore.getSchemaMetadata().getStoreMetadata(fact.getBaseStore());
		if (baseStore == null) {
			throw new IllegalArgumentException("Unknown store " + fact.getBaseStore());
		}
		int[] partitioning = baseStore.getPartitioning().getPartitioningFields();
		List<ISelectionField> fields = fact.getFields();
		for (int i = 0; i < fields.size(); i++) {
			ISelectionField f = fields.get(i);
			// An expression that cannot be resolved fails the construction of the session.
			FieldPath path = FieldPath.resolveOrFail(baseStore, f.getExpression());
			IDictionary<Object> dictionary = path.getDictionary();
			// The property reads position i of a record, which is the field's position in the fact
			// selection.
			fieldMap.put(f.getName(), new Field<>(dictionary == null ? new RecordProperty(f.getName(), i, IRecordReader.class)
					: new DictionarizedRecordProperty(f.getName(), i, IRecordReader.class, dictionary),
					path.getType() | (dictionary == null ? 0 : Types.DICTIONARY_FLAG), path.getDefault()));
			if (dictionary != null) {
				fieldDictionaries.put(f.getName(), dictionary);
				// A dictionary is found by field name or by expression. If a name equals another
				// field's expression, the later field wins.
				fieldDictionaries.put(f.getExpression(), dictionary);
			}
			fieldExpressions.put(f.getName(), f.getExpression());
			fieldStores.put(f.getName(), path.getFieldStore().getName());
			// Only fields read directly from the base store count as partitioning fields. A field
			// reached through references never does, even at the same index.
			if (path.getFieldStore() == baseStore && path.getReferencedStores().isEmpty()) {
				for (int p : partitioning) {
					if (p == path.getFieldIndex()) {
						partitioningFields.put(f.getName(), p);
					}
				}
			}
		}
	}

	@Override
	public IReadableDatastore getDatastore() {
		return datastore;
	}

	@Override
	public IContinuousCompositeSelection getContinuousSelection() {
		return continuousSelection;
	}

	/**
	 * @param continuousSelection the selection registered in the datastore for this session
	 */
	public void setContinuousSelection(IContinuousCompositeSelection continuousSelection) {
		// The field is volatile, so a selection set by one thread is seen by the threads reading
		// it.
		this.continuousSelection = continuousSelection;
	}

	@Override
	public IMixedWorkloadPool getPartitionThreadPool(int storePartitionID) {
		// The modulo keeps the pool index in range when there are more nodes than pools. For
		// example, node 5 with 4 pools uses pool 1.
		return QFSPools.getMixedWorkloadPool(baseStore.getNumaSelector().getNumaNode(storePartitionID) % QFSPools.getPoolCount());
	}

	@Override
	public Map<String, IField> getFieldMap() {
		return Collections.unmodifiableMap(fieldMap);
	}

	@Override
	public Map<String, IDictionary<Object>> getFieldDictionaries() {
		return Collections.unmodifiableMap(fieldDictionaries);
	}

	@Override
	public Map<String, String> getFieldExpressions() {
		return Collections.unmodifiableMap(fieldExpressions);
	}

	@Override
	public ICompositeSelection getSelection() {
		return selection;
	}

	@Override
	public IActivePivotSchemaSelectionMapping getSelectionMapping() {
		return selectionMapping;
	}

	@Override
	public String getStore(String fieldName) {
		return fieldStores.get(fieldName);
	}

	@Override
	public TObjectIntMap<String> getPartitioningFields() {
		return partitioningFields;
	}

	@Override
	public IStoreMetadata getBaseStoreMetadata() {
		return baseStore;
	}

}
