package com.selsaren.pivot.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The header of a column of tabular data: its name, its caption, the type of its values and
 * whether it is visible (left out when unknown).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonTabularHeader {

	/** The name */
	protected String name;

	/** The caption */
	protected String caption;

	/** The type of the values */
	protected String type;

	/** True if the column is visible, null if unknown */
	protected Boolean visible;

	/** Constructor for serialization */
	public JsonTabularHeader() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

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
