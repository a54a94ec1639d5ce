package com.selsaren.pivot.json.discovery;

/**
 * A context value of a cube, flattened: a property and its value.
 */
public class JsonContextValue {

	/** The property */
	protected String key;

	/** The value */
	protected String value;

	/** Constructor for serialization */
	public JsonContextValue() {
	}

	/**
	 * @param key the property
	 * @param value the value
	 */
	public JsonContextValue(String key, String value) {
		// Key and value are both strings, so a value of another type must be turned into text
		// before it gets here.
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "JsonContextValue [" + "key=" + key + ", " + "value=" + value + "]";
	}
}
