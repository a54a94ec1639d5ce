package com.selsaren.pivot.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.selsaren.pivot.json.discovery.ANamedDiscovery;

/**
 * The header of a column of tabular data: its name, its caption, the type of its values and
 * whether it is visible (left out when unknown).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonTabularHeader extends ANamedDiscovery {

	/** The type of the values */
	protected String type;

	/** True if the column is visible, null if unknown */
	protected Boolean visible;

	/** Constructor for serialization */
	public JsonTabularHeader() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * This is boxed so that null means unknown. Under NON_NULL, the property is then left out of
	 * the JSON.
	 */
	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return "JsonTabularHeader [" + "name=" + name + ", " + "caption=" + caption + ", " + "type=" + type + ", " + "visible=" + visible + "]";
	}
}
