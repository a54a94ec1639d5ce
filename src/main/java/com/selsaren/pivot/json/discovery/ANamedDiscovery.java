package com.selsaren.pivot.json.discovery;

/**
 * Base of the JSON elements that have a name and a caption.
 */
public abstract class ANamedDiscovery {

	/** The name */
	protected String name;

	/** The caption */
	protected String caption;

	/** Constructor for serialization */
	protected ANamedDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 */
	protected ANamedDiscovery(String name, String caption) {
		// Values are stored as given, null included. Nothing checks that the name is unique or
		// non-empty.
		this.name = name;
		this.caption = caption;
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
}
