package com.selsaren.pivot.json.datastore;

/**
 * JSON description of a store field.
 *
 */
public class JsonDatastoreFieldDescription {

	protected String name;
	protected String type;
	/**
	 * This stays 0 when never set.
	 */
	protected int index;
	protected Object defaultValue;
	protected JsonDatastoreFieldEditability editability;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public JsonDatastoreFieldEditability getEditability() {
		return editability;
	}

	public void setEditability(JsonDatastoreFieldEditability editability) {
		this.editability = editability;
	}

	@Override
	public String toString() {
		// For example, name "price", type "double" and index 3 give "price:double[3] " followed by
		// the editability, which prints "null" when unset.
		return name + ":" + type + "[" + index + "] " + editability;
	}

}
