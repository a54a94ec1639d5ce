package com.selsaren.pivot.json.discovery;

/**
 * Base of the JSON elements that have a name, a caption and a description.
 */
public abstract class ADescribedDiscovery extends ANamedDiscovery {

	/** The description */
	protected String description;

	/** Constructor for serialization */
	protected ADescribedDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param description the description
	 */
	protected ADescribedDiscovery(String name, String caption, String description) {
		// Subclasses pass name and caption up here. The no-argument constructor leaves all three
		// null for deserialization.
		super(name, caption);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
