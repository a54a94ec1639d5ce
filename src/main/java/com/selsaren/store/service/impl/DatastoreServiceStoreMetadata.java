package com.selsaren.store.service.impl;

import com.selsaren.pivot.json.datastore.JsonDatastoreFieldDescription;
import com.selsaren.pivot.json.datastore.JsonDatastoreFieldEditability;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IParser;

import gnu.trove.map.TObjectIntMap;

import java.util.Map;

/**
 * Metadata on the store for the service layer
 */
public class DatastoreServiceStoreMetadata {
	/** The field names to indexes map */
	protected final TObjectIntMap<String> fieldNamesToIndexes;
	/** The field name to type map */
	protected final Map<String, String> fieldNamesToType;
	/** The field editability */
	protected final JsonDatastoreFieldEditability[] fieldsEditability;
	/** The field descriptions */
	protected final JsonDatastoreFieldDescription[] fieldsDescription;
	/** The key indexes */
	protected final int[] keyFieldsIndexes;
	/** The parsers */
	protected final IParser<?>[] parsers;
	/** The formatters */
	protected final IFormatter[] formatters;
	/** The flag isStore editable on service level */
	protected final boolean isStoreEditable;
	/** Is adding records allowed */
	protected final boolean isAddingNewRecordsAllowed;

	/**
	 * Constructor.
	 * 
	 * @param fieldNamesToIndexes
	 * @param fieldNamesToType
	 * @param fieldsEditability
	 * @param fieldsDescription
	 * @param keyFieldsIndexes
	 * @param parsers
	 * @param formatters
	 * @param isStoreEditable
	 * @param isAddingNewRecordsAllowed
	 */
	public DatastoreServiceStoreMetadata(
			TObjectIntMap<String> fieldNamesToIndexes,
			Map<String, String> fieldNamesToType,
			JsonDatastoreFieldEditability[] fieldsEditability,
			JsonDatastoreFieldDescription[] fieldsDescription,
			int[] keyFieldsIndexes,
			IParser<?>[] parsers,
			IFormatter[] formatters,
			boolean isStoreEditable,
			boolean isAddingNewRecordsAllowed) {
		// The maps and arrays are stored by reference, not copied, so the caller and any getter
		// users share the same instances. The per-field arrays (editability, descriptions,
		// parsers, formatters) are indexed by the field index from fieldNamesToIndexes.
		this.fieldNamesToIndexes = fieldNamesToIndexes;
		this.fieldNamesToType = fieldNamesToType;
		this.fieldsEditability = fieldsEditability;
		this.fieldsDescription = fieldsDescription;
		this.keyFieldsIndexes = keyFieldsIndexes;
		// An entry may be null; the condition compiler rejects OBJECT fields whose parser is null.
		this.parsers = parsers;
		this.formatters = formatters;
		this.isStoreEditable = isStoreEditable;
		this.isAddingNewRecordsAllowed = isAddingNewRecordsAllowed;
	}

	/**
	 * @return the fieldNamesToIndexes
	 */
	public TObjectIntMap<String> getFieldNamesToIndexes() {
		return fieldNamesToIndexes;
	}

	/**
	 * @return the fieldNamesToType
	 */
	public Map<String, String> getFieldNamesToType() {
		return fieldNamesToType;
	}

	/**
	 * @return the fieldsDescription
	 */
	public JsonDatastoreFieldDescription[] getFieldsDescription() {
		return fieldsDescription;
	}

	/**
	 * @return the fieldsEditability
	 */
	public JsonDatastoreFieldEditability[] getFieldsEditability() {
		return fieldsEditability;
	}

	/**
	 * @return the keyFieldsIndexes
	 */
	public int[] getKeyFieldsIndexes() {
		return keyFieldsIndexes;
	}

	/**
	 * @return the parsers
	 */
	public IParser<?>[] getParsers() {
		return parsers;
	}

	/**
	 * @return the formatters
	 */
	public IFormatter[] getFormatters() {
		return formatters;
	}

	/**
	 * @return the isStoreEditable
	 */
	public boolean isStoreEditable() {
		return isStoreEditable;
	}

	/**
	 * @return the isAddingNewRecordsAllowed
	 */
	public boolean isAddingNewRecordsAllowed() {
		return isAddingNewRecordsAllowed;
	}

}
