package com.selsaren.store;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.selection.ICompositeSelection;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSelectionMapping;

import gnu.trove.map.TObjectIntMap;

import java.util.Map;

/**
 * Class storing information about store fields for a given datastore version.
 *
 */
public interface IFieldInformation {

	/**
	 * Returns the {@link IField fields} for which the cube is providing {@link IMeasureHierarchy
	 * measures}.
	 *
	 * @return the base store fields.
	 */
	Map<String, IField> getFieldMap();

	/**
	 * Returns a map of loaded field dictionaries.
	 *
	 * @return the base store field dictionaries.
	 */
	Map<String, IDictionary<Object>> getFieldDictionaries();

	/**
	 * Returns the field name to direct expression map.
	 *
	 * @return the base store fields expressions.
	 */
	public Map<String, String> getFieldExpressions();

	/**
	 * Selection containing only provided field or field dependencies.
	 *
	 * @return the base store composite selection.
	 */
	ICompositeSelection getSelection();

	/**
	 * Returns a mapping of the fields in the selection to all the stores
	 * that the corresponding fields relies in order to properly register the by scope
	 * or by key or by any other registrar that extends IDatastoreSchemaFieldRegistrar.
	 *
	 * @return the mapping containing for each field in the selection to its respective stores.
	 */
	IActivePivotSchemaSelectionMapping getSelectionMapping();

	/**
	 * Returns a store name which belongs for a given fieldName.
	 *
	 * @param fieldName store fieldname.
	 * @return store name.
	 */
	String getStore(String fieldName);

	/**
	 * Returns a mapping partitioningFieldName to partitioningLevelsCount
	 *
	 * @return the partitioning fields with their partitioning levels count.
	 */
	TObjectIntMap<String> getPartitioningFields();

	/**
	 * Returns the base store metadata.
	 *
	 * @return store metadata.
	 */
	IStoreMetadata getBaseStoreMetadata();
}
