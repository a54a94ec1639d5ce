package com.selsaren.pivot.json.discovery;

/**
 * A drillthrough column of a cube.
 */
public class DrillthroughColumnDiscovery extends ANamedDiscovery {

	/** True if the column is visible */
	protected boolean visible;

	/** The type of the values */
	protected String type;

	/** The format */
	protected String format;

	/** Constructor for serialization */
	public DrillthroughColumnDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param visible true if the column is visible
	 * @param type the type of the values
	 * @param format the format
	 */
	public DrillthroughColumnDiscovery(String name, String caption, boolean visible, String type, String format) {
		super(name, caption);
		// Primitive, so it is false after the no-argument constructor. A column deserialized
		// without this property is therefore not visible.
		this.visible = visible;
		this.type = type;
		// The format string is stored unparsed, and nothing here checks that it fits the type.
		this.format = format;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String toString() {
		return "DrillthroughColumnDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "visible=" + visible + ", " + "type=" + type + ", " + "format=" + format + "]";
	}
}
