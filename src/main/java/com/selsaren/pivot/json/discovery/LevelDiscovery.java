package com.selsaren.pivot.json.discovery;

/**
 * A level of a hierarchy.
 */
public class LevelDiscovery extends ADescribedDiscovery {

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
		super(name, caption, description);
		// Type is a free string. It is the only field this class adds to the name, caption and
		// description of its parent.
		this.type = type;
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
