package com.selsaren.pivot.json.cellset;

import java.util.List;

/**
 * An axis of a cell set: its id, its hierarchies and its positions (one member for each
 * hierarchy).
 */
public class AxisData {

	/** The id of the axis (negative for the slicer axis) */
	protected int id;

	/** The hierarchies of the axis */
	protected List<HierarchyData> hierarchies;

	/** The positions of the axis */
	protected List<List<PositionData>> positions;

	/** Constructor for serialization */
	public AxisData() {
	}

	/**
	 * @param id the id of the axis (negative for the slicer axis)
	 * @param hierarchies the hierarchies of the axis
	 * @param positions the positions of the axis
	 */
	public AxisData(int id, List<HierarchyData> hierarchies, List<List<PositionData>> positions) {
		this.id = id;
		this.hierarchies = hierarchies;
		this.positions = positions;
	}

	public int getId() {
		return id;
	}

	/**
	 * A negative id marks the slicer axis, not a row or column axis.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public List<HierarchyData> getHierarchies() {
		return hierarchies;
	}

	public void setHierarchies(List<HierarchyData> hierarchies) {
		this.hierarchies = hierarchies;
	}

	/**
	 * The outer list runs along the axis. Each inner list is one position, holding one member for
	 * each hierarchy of the axis.
	 */
	public List<List<PositionData>> getPositions() {
		return positions;
	}

	public void setPositions(List<List<PositionData>> positions) {
		this.positions = positions;
	}

	@Override
	public String toString() {
		return "AxisData [" + "id=" + id + ", " + "hierarchies=" + hierarchies + ", " + "positions=" + positions + "]";
	}
}
