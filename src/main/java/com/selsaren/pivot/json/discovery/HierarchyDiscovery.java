package com.selsaren.pivot.json.discovery;

import java.util.List;

/**
 * A hierarchy of a dimension, with its levels.
 */
public class HierarchyDiscovery extends ANamedDiscovery {

	/** True if the hierarchy has no All level */
	protected boolean slicing;

	/** The description */
	protected String description;

	/** True if the hierarchy is visible */
	protected boolean visible;

	/** The folder */
	protected String folder;

	/** The levels */
	protected List<LevelDiscovery> levels;

	/** Constructor for serialization */
	public HierarchyDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param slicing true if the hierarchy has no All level
	 * @param description the description
	 * @param visible true if the hierarchy is visible
	 * @param folder the folder
	 * @param levels the levels
	 */
	public HierarchyDiscovery(String name, String caption, boolean slicing, String description, boolean visible, String folder, List<LevelDiscovery> levels) {
		super(name, caption);
		// True means the hierarchy has no All level. False is the default after the no-argument
		// constructor.
		this.slicing = slicing;
		// This class extends ANamedDiscovery rather than ADescribedDiscovery, so it declares its
		// own description field.
		this.description = description;
		this.visible = visible;
		this.folder = folder;
		// The list keeps the order it was given in, and nothing here sorts it.
		this.levels = levels;
	}

	public boolean isSlicing() {
		return slicing;
	}

	public void setSlicing(boolean slicing) {
		this.slicing = slicing;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public List<LevelDiscovery> getLevels() {
		return levels;
	}

	public void setLevels(List<LevelDiscovery> levels) {
		this.levels = levels;
	}

	@Override
	public String toString() {
		// Prints each level through its own toString.
		return "HierarchyDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "slicing=" + slicing + ", " + "description=" + description + ", " + "visible=" + visible + ", " + "folder=" + folder + ", " + "levels=" + levels + "]";
	}
}
