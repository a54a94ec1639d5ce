package com.selsaren.pivot.json.discovery;

/**
 * A measure group of a cube.
 */
public class MeasureGroupDiscovery {

	/** The name */
	protected String name;

	/** The caption */
	protected String caption;

	/** The description */
	protected String description;

	/** Constructor for serialization */
	public MeasureGroupDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param description the description
	 */
	public MeasureGroupDiscovery(String name, String caption, String description) {
		this.name = name;
		this.caption = caption;
		this.description = description;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "MeasureGroupDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "description=" + description + "]";
	}
}
