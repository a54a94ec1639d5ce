package com.selsaren.pivot.json.datastore;

import java.util.Map;

/**
 * JSON description of a reference: the target store and the owner field to target field
 * mappings.
 *
 */
public class JsonDatastoreReference {

	protected String targetStore;
	/**
	 * Keys are field names of the owner store and values are field names of the target store. A
	 * key maps to only one target field.
	 */
	protected Map<String, String> fieldMappings;

	public String getTargetStore() {
		return targetStore;
	}

	public void setTargetStore(String targetStore) {
		this.targetStore = targetStore;
	}

	public Map<String, String> getFieldMappings() {
		return fieldMappings;
	}

	public void setFieldMappings(Map<String, String> fieldMappings) {
		this.fieldMappings = fieldMappings;
	}

}
