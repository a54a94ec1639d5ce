package com.selsaren.pivot.json.cellset;

/**
 * A hierarchy of an axis of a cell set.
 */
public class HierarchyData {

	/** The name of the dimension */
	protected String dimension;

	/** The name of the hierarchy */
	protected String hierarchy;

	/** Constructor for serialization */
	public HierarchyData() {
	}

	/**
	 * @param dimension the name of the dimension
	 * @param hierarchy the name of the hierarchy
	 */
	public HierarchyData(String dimension, String hierarchy) {
		// These are names, not captions. Together the two identify one hierarchy of the cube.
		this.dimension = dimension;
		this.hierarchy = hierarchy;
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

	@Override
	public String toString() {
		return "HierarchyData [" + "dimension=" + dimension + ", " + "hierarchy=" + hierarchy + "]";
	}
}
