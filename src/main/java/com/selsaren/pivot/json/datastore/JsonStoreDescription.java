package com.selsaren.pivot.json.datastore;

/**
 * JSON description of a store.
 *
 */
public class JsonStoreDescription {

	protected JsonDatastoreFieldDescription[] fieldDescriptions;
	/**
	 * Indexes into fieldDescriptions, listing the key fields in key order. Rows to remove follow
	 * this order.
	 */
	protected int[] keyFields;
	protected boolean supportNewRecords;
	/**
	 * Store-wide flag. A single field may still be refused for a reason listed in
	 * JsonDatastoreFieldEditability.
	 */
	protected boolean editable;

	public JsonDatastoreFieldDescription[] getFieldDescriptions() {
		return fieldDescriptions;
	}

	public void setFieldDescriptions(JsonDatastoreFieldDescription[] fieldDescriptions) {
		this.fieldDescriptions = fieldDescriptions;
	}

	public int[] getKeyFields() {
		return keyFields;
	}

	public void setKeyFields(int[] keyFields) {
		this.keyFields = keyFields;
	}

	public boolean isSupportNewRecords() {
		return supportNewRecords;
	}

	public void setSupportNewRecords(boolean supportNewRecords) {
		this.supportNewRecords = supportNewRecords;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

}
