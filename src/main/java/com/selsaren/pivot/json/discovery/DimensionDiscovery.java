package com.selsaren.pivot.json.discovery;

import java.util.List;
import java.util.Set;

/**
 * A dimension of a cube, with its hierarchies.
 */
public class DimensionDiscovery extends ADescribedDiscovery {

	/** The type of the dimension */
	protected String type;

	/** The name of the default hierarchy */
	protected String defaultHierarchy;

	/** True if the dimension is visible */
	protected boolean visible;

	/** The groups of the dimension */
	protected Set<String> groups;

	/** The hierarchies */
	protected List<HierarchyDiscovery> hierarchies;

	/** Constructor for serialization */
	public DimensionDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param description the description
	 * @param type the type of the dimension
	 * @param defaultHierarchy the name of the default hierarchy
	 * @param visible true if the dimension is visible
	 * @param groups the groups of the dimension
	 * @param hierarchies the hierarchies
	 */
	public DimensionDiscovery(String name, String caption, String description, String type, String defaultHierarchy, boolean visible, Set<String> groups, List<HierarchyDiscovery> hierarchies) {
		super(name, caption, description);
		this.type = type;
		// Names one of the hierarchies in the list. Nothing here checks that it is present.
		this.defaultHierarchy = defaultHierarchy;
		// Primitive, so it is false after the no-argument constructor until set.
		this.visible = visible;
		// A Set, so each group appears once. Like the hierarchies, it is held as given and may be
		// null.
		this.groups = groups;
		this.hierarchies = hierarchies;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDefaultHierarchy() {
		return defaultHierarchy;
	}

	public void setDefaultHierarchy(String defaultHierarchy) {
		this.defaultHierarchy = defaultHierarchy;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Set<String> getGroups() {
		return groups;
	}

	public void setGroups(Set<String> groups) {
		this.groups = groups;
	}

	public List<HierarchyDiscovery> getHierarchies() {
		return hierarchies;
	}

	public void setHierarchies(List<HierarchyDiscovery> hierarchies) {
		this.hierarchies = hierarchies;
	}

	@Override
	public String toString() {
		// Prints the hierarchies in full, levels included.
		return "DimensionDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "description=" + description + ", " + "type=" + type + ", " + "defaultHierarchy=" + defaultHierarchy + ", " + "visible=" + visible + ", " + "groups=" + groups + ", " + "hierarchies=" + hierarchies + "]";
	}
}
