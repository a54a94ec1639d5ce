package com.selsaren.pivot.json.discovery;

/**
 * A measure group of a cube.
 */
public class MeasureGroupDiscovery extends ADescribedDiscovery {

	/** Constructor for serialization */
	public MeasureGroupDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param description the description
	 */
	public MeasureGroupDiscovery(String name, String caption, String description) {
		// Adds no fields. A measure group is only a name, a caption and a description, all held by
		// the parent class.
		super(name, caption, description);
	}

	@Override
	public String toString() {
		return "MeasureGroupDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "description=" + description + "]";
	}
}
