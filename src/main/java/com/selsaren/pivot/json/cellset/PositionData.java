package com.selsaren.pivot.json.cellset;

import java.util.List;
import java.util.Map;

/**
 * A member on a position of an axis of a cell set: its name path, its caption path and its
 * properties.
 */
public class PositionData {

	/** The names of the member and its ancestors, from the top */
	protected List<String> namePath;

	/** The captions of the member and its ancestors, from the top */
	protected List<String> captionPath;

	/** The properties of the member, by name */
	protected Map<String, Object> properties;

	/** Constructor for serialization */
	public PositionData() {
	}

	/**
	 * @param namePath the names of the member and its ancestors, from the top
	 * @param captionPath the captions of the member and its ancestors, from the top
	 * @param properties the properties of the member, by name
	 */
	public PositionData(List<String> namePath, List<String> captionPath, Map<String, Object> properties) {
		// Both paths list the member and its ancestors from the top, so index i of captionPath is
		// the caption of the name at index i.
		this.namePath = namePath;
		this.captionPath = captionPath;
		this.properties = properties;
	}

	public List<String> getNamePath() {
		return namePath;
	}

	public void setNamePath(List<String> namePath) {
		this.namePath = namePath;
	}

	public List<String> getCaptionPath() {
		return captionPath;
	}

	public void setCaptionPath(List<String> captionPath) {
		this.captionPath = captionPath;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return "PositionData [" + "namePath=" + namePath + ", " + "captionPath=" + captionPath + ", " + "properties=" + properties + "]";
	}
}
