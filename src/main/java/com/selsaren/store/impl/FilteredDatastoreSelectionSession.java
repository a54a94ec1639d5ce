package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSelectionMapping;
import com.syvirel.fwk.filtering.ICondition;

import gnu.trove.map.TObjectIntMap;

import java.util.Map;

/**
 * A datastore selection session seen by one cube: the session of its schema, restricted by the
 * cube's condition.
 *
 */
public class FilteredDatastoreSelectionSession implements IFilteredDatastoreSelectionSession {

	protected final IDatastoreSelectionSession session;
	protected final ICondition condition;

	/**
	 * @param session the session of the schema
	 * @param condition the condition of the cube, null for none
	 */
	public FilteredDatastoreSelectionSession(IDatastoreSelectionSession session, ICondition condition) {
		this.session = session;
		// Null is kept as is, and getCondition then returns null.
		this.condition = condition;
	}

	@Override
	public ICondition getCondition() {
		// The only member not taken from the wrapped session.
		return condition;
	}

	@Override
	public IReadableDatastore getDatastore() {
		// This and every member below delegate unchanged to the wrapped session. None of them
		// applies the condition, so the datastore, selections and fields returned are those of the
		// whole schema.
		return session.getDatastore();
	}

	@Override
	public IContinuousCompositeSelection getContinuousSelection() {
		return session.getContinuousSelection();
	}

	@Override
	public IMixedWorkloadPool getPartitionThreadPool(int storePartitionID) {
		// The partition id is passed through without a range check here.
		return session.getPartitionThreadPool(storePartitionID);
	}

	@Override
	public Map<String, IField> getFieldMap() {
		return session.getFieldMap();
	}

	@Override
	public Map<String, IDictionary<Object>> getFieldDictionaries() {
		return session.getFieldDictionaries();
	}

	@Override
	public Map<String, String> getFieldExpressions() {
		return session.getFieldExpressions();
	}

	@Override
	public ICompositeSelection getSelection() {
		return session.getSelection();
	}

	@Override
	public IActivePivotSchemaSelectionMapping getSelectionMapping() {
		return session.getSelectionMapping();
	}

	@Override
	public String getStore(String fieldName) {
		return session.getStore(fieldName);
	}

	@Override
	public TObjectIntMap<String> getPartitioningFields() {
		return session.getPartitioningFields();
	}

	@Override
	public IStoreMetadata getBaseStoreMetadata() {
		return session.getBaseStoreMetadata();
	}

}
