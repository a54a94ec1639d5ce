package com.selsaren.pivot.json.discovery;

import java.util.List;

/**
 * The default member of a hierarchy.
 */
public class DefaultMemberDiscovery {

	/** The name of the dimension */
	protected String dimension;

	/** The name of the hierarchy */
	protected String hierarchy;

	/** The names of the member and its ancestors, from the top */
	protected List<String> path;

	/** The captions of the member and its ancestors, from the top */
	protected List<String> captionPath;

	/** Constructor for serialization */
	public DefaultMemberDiscovery() {
	}

	/**
	 * @param dimension the name of the dimension
	 * @param hierarchy the name of the hierarchy
	 * @param path the names of the member and its ancestors, from the top
	 * @param captionPath the captions of the member and its ancestors, from the top
	 */
	public DefaultMemberDiscovery(String dimension, String hierarchy, List<String> path, List<String> captionPath) {
		// Dimension and hierarchy are names, and together they select the hierarchy whose default
		// this is.
		this.dimension = dimension;
		this.hierarchy = hierarchy;
		// Both paths run from the top down to the member, so the member is their last element.
		// Nothing checks that path and captionPath have the same length.
		this.path = path;
		this.captionPath = captionPath;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public List<String> getPath() {
		return path;
	}

	public void setPath(List<String> path) {
		this.path = path;
	}

	public List<String> getCaptionPath() {
		return captionPath;
	}

	public void setCaptionPath(List<String> captionPath) {
		this.captionPath = captionPath;
	}

	@Override
	public String toString() {
		return "DefaultMemberDiscovery [" + "dimension=" + dimension + ", " + "hierarchy=" + hierarchy + ", " + "path=" + path + ", " + "captionPath=" + captionPath + "]";
	}
}
