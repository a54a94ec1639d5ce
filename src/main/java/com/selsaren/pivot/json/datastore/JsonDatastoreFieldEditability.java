package com.selsaren.pivot.json.datastore;

/**
 * Whether a store field can be edited through the datastore service, and why not.
 *
 */
public enum JsonDatastoreFieldEditability {

	/** The field can be edited */
	OK,
	/** The store security forbids editing the field */
	FIELD_NOT_EDITABLE,
	/** The field is a key field: it identifies the record */
	KEY_FIELD,
	/** The field holds objects and no parser reads them */
	MISSING_PARSER

}
