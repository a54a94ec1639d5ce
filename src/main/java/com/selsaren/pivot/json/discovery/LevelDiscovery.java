package com.selsaren.pivot.json.discovery;

/**
 * A level of a hierarchy.
 */
public class LevelDiscovery {

	/** The name */
	protected String name;

	/** The caption */
	protected String caption;

	/** The description */
	protected String description;

	/** The type of the level */
	protected String type;

	/** Constructor for serialization */
	public LevelDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param description the description
	 * @param type the type of the level
	 */
	public LevelDiscovery(String name, String caption, String description, String type) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.type = type;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "LevelDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "description=" + description + ", " + "type=" + type + "]";
	}
}
